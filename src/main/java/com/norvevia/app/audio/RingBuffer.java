package com.norvevia.app.audio;

/**
 * Fixed-size FIFO of PCM frames. Every slot holds exactly one frame of frameSizeInSamples samples.
 * Written under PhoneAudio's stream lock and read from the stream's playback thread, so every
 * method is synchronized.
 */
class RingBuffer {
    private final int mFrameSize;
    private final short[][] mFrames;
    private int mHead;
    private int mCount;

    RingBuffer(int frameSizeInSamples, int capacityInFrames) {
        this.mFrameSize = frameSizeInSamples;
        // Slots start null and get a fresh array on each write.
        this.mFrames = new short[capacityInFrames][];
    }

    synchronized void reset() {
        // Slots are not cleared; old frames stay referenced until they are overwritten.
        this.mHead = 0;
        this.mCount = 0;
    }

    synchronized int getFrameCount() {
        return this.mCount;
    }

    synchronized boolean isFull() {
        return this.mCount == this.mFrames.length;
    }

    synchronized boolean isEmpty() {
        return this.mCount == 0;
    }

    /**
     * Copies one frame in, so the caller may reuse its array. A full buffer drops the frame.
     */
    synchronized void write(short[] data, int offset, int length) {
        if (this.mCount == this.mFrames.length) {
            return;
        }
        // Always a full-size frame. A shorter length leaves the tail zero, so readers get silence
        // there.
        short[] frame = new short[this.mFrameSize];
        System.arraycopy(data, offset, frame, 0, length);
        // The tail slot; for example, capacity 4, head 3 and count 2 write slot 1.
        this.mFrames[(this.mHead + this.mCount) % this.mFrames.length] = frame;
        this.mCount++;
    }

    /**
     * Takes the oldest frame out, or returns null when the buffer is empty.
     */
    synchronized short[] read() {
        if (this.mCount == 0) {
            return null;
        }
        short[] frame = this.mFrames[this.mHead];
        // Clears the slot so the frame can be collected once the reader lets go of it.
        this.mFrames[this.mHead] = null;
        this.mHead = (this.mHead + 1) % this.mFrames.length;
        this.mCount--;
        return frame;
    }
}

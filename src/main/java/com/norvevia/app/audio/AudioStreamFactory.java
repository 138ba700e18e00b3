/*
 * Supplies an IAudioStream backed by the platform's AudioRecord and AudioTrack.
 * createAndroidAudioStream returns a new, unstarted stream. The callback and the echo-cancellation
 * flag should be set before startStreaming, since startStreaming reads the flag and the threads it
 * starts call the callback. startStreaming builds both devices and two worker threads that share a
 * volatile streaming flag. write feeds the playback queue, and stopStreaming clears the flag,
 * joins both threads and then releases the devices.
 */
package com.norvevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.norvevia.media.IAudioStream;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Builds the Java (AudioTrack / AudioRecord) audio stream, used instead of NativeAudioStream on
 * devices where the native engine does not work.
 */
public final class AudioStreamFactory {

    /**
     * Private, so streams come only from the static factory method.
     */
    private AudioStreamFactory() {
    }

    public static IAudioStream createAndroidAudioStream() {
        return new AndroidAudioStream();
    }

    /**
     * Capture runs on one thread that hands every frame to onCapureFrame. Playback frames are
     * queued by write and played on a second thread, which calls onPlaybackFinished after each
     * one. There is no software echo canceller: with echo cancellation on, the platform's
     * voice-communication capture path is used instead.
     */
    private static class AndroidAudioStream implements IAudioStream {
        private static final String TAG = AndroidAudioStream.class.getSimpleName();

        private AudioStreamCallback mCallback;
        /**
         * Read only in startStreaming to choose the capture source, so a change takes effect at
         * the next start.
         */
        private boolean mEchoCancellationOn;
        /**
         * Volatile, so both worker threads see the false set by stopStreaming without a lock.
         */
        private volatile boolean mStreaming;
        private AudioRecord mRecord;
        private AudioTrack mTrack;
        private Thread mCaptureThread;
        private Thread mPlaybackThread;
        private final LinkedBlockingQueue<short[]> mPlaybackQueue = new LinkedBlockingQueue<>();

        /**
         * No effect: this stream has no echo canceller to configure.
         */
        @Override
        public void configureEchoCancellation(int mode, int maxFilterLength, int sampleRate, int sampleSize) {
        }

        @Override
        public boolean isEchoCancellationOn() {
            return this.mEchoCancellationOn;
        }

        @Override
        public void setCallback(AudioStreamCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void setEchoCancellationOn(boolean on) {
            this.mEchoCancellationOn = on;
        }

        /**
         * The sample rate comes in thousandths of a hertz (PhoneAudio passes Hz * 1000); the
         * sample size is the frame size in samples. The tag is not used.
         */
        @Override
        public void startStreaming(int sampleRate, int sampleSize, int tag) {
            // Thousandths of a hertz to hertz: for example, 8000000 becomes 8000.
            final int rate = sampleRate / 1000;
            final int frameSize = sampleSize;
            // 16-bit PCM takes two bytes per sample, so a 160-sample frame is 320 bytes.
            final int frameBytes = frameSize * 2;
            int source = this.mEchoCancellationOn ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    : MediaRecorder.AudioSource.MIC;
            // Each buffer holds at least four frames. At 8000 Hz with 160-sample frames that floor
            // is 1280 bytes, and the platform minimum is used when it is larger.
            int recordBytes = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), frameBytes * 4);
            int trackBytes = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), frameBytes * 4);
            this.mRecord = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, recordBytes);
            this.mTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, trackBytes, AudioTrack.MODE_STREAM);
            // Drops frames left from an earlier session before playback starts again.
            this.mPlaybackQueue.clear();
            // Set before the threads start, so their loops run from the first check.
            this.mStreaming = true;
            this.mRecord.startRecording();
            this.mTrack.play();
            Log.i(TAG, "startStreaming rate=" + rate + " frameSize=" + frameSize);

            final AudioRecord record = this.mRecord;
            this.mCaptureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mStreaming) {
                        short[] frame = new short[frameSize];
                        // A negative result is an error code and ends capture. A short read drops
                        // that partial frame.
                        int read = record.read(frame, 0, frameSize);
                        if (read < 0) {
                            return;
                        }
                        if (read == frameSize) {
                            // Each frame is a new array, so the callback may keep it.
                            mCallback.onCapureFrame(frame);
                        }
                    }
                }
            }, "AudioCapture");

            final AudioTrack track = this.mTrack;
            this.mPlaybackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (mStreaming) {
                            // take blocks until a frame is queued, which is why stopStreaming
                            // interrupts this thread.
                            short[] frame = mPlaybackQueue.take();
                            track.write(frame, 0, frame.length);
                            mCallback.onPlaybackFinished();
                        }
                    } catch (InterruptedException e) {
                        // stopStreaming
                    }
                }
            }, "AudioPlayback");

            this.mCaptureThread.start();
            this.mPlaybackThread.start();
        }

        @Override
        public void stopStreaming() {
            // The flag is cleared first, so both loops stop at their next check.
            this.mStreaming = false;
            this.mRecord.stop();
            this.mTrack.stop();
            this.mPlaybackThread.interrupt();
            try {
                this.mCaptureThread.join();
                this.mPlaybackThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller, and the devices are still
                // released.
                Thread.currentThread().interrupt();
            }
            // Release comes only after both joins, so neither thread touches a released device.
            this.mRecord.release();
            this.mTrack.release();
            Log.i(TAG, "stopStreaming");
        }

        /**
         * Queues one playback frame; the samples are copied.
         */
        @Override
        public void write(short[] samples, int offsetInShorts, int sizeInShorts) {
            // The copy lets the caller reuse its array as soon as write returns.
            short[] frame = new short[sizeInShorts];
            System.arraycopy(samples, offsetInShorts, frame, 0, sizeInShorts);
            // offer on this queue, which has no size limit set, does not block the caller.
            this.mPlaybackQueue.offer(frame);
        }
    }
}

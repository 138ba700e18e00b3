/*
 * Defines how an audio stream is driven: register a callback, optionally set up echo cancellation,
 * start streaming at a sample rate and size, write playback samples, then stop, with captured
 * frames and playback completion reported through the callback.
 */
package com.norvevia.media;

public interface IAudioStream {

    public interface AudioStreamCallback {

        public void onCapureFrame(short[] samples);

        public void onPlaybackFinished();
    }

    public void configureEchoCancellation(int mode, int maxFilterLength, int sampleRate, int sampleSize);

    public boolean isEchoCancellationOn();

    public void setCallback(AudioStreamCallback callback);

    public void setEchoCancellationOn(boolean on);

    public void startStreaming(int sampleRate, int sampleSize, int tag) throws AudioStreamException;

    public void stopStreaming() throws AudioStreamException;

    public void write(short[] samples, int offsetInShorts, int sizeInShorts) throws AudioStreamException;
}

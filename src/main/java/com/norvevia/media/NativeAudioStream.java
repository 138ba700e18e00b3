/*
 * Bridges the audio stream contract to a native library that is loaded when the class is
 * initialised. One shared instance is created lazily, and its constructor runs native
 * initialisation before any other method can be called on it. Each public method forwards to a
 * matching native method. Only startStreaming checks a result: it turns any non-zero code into an
 * AudioStreamException. The two private callback methods have no Java callers; they forward to the
 * stored callback, so one must be set before they run.
 */
package com.norvevia.media;

import android.os.Build;
import android.util.Log;

public class NativeAudioStream implements IAudioStream {

    public static interface Reason {
        int SUCCESS = 0;
    }

    public static final String VERSION = "1.0.1";

    public static final int BUILD = 1010001;

    public static final String VERSION_STRING = "Version: " + VERSION
            + " (" + BUILD + "), last modified: "
            + "2016/09/06 19:27";

    final private boolean DEBUG = false;

    final private String TAG = "NativeAudioStream";

    static {
        // If this library cannot be loaded, class initialisation fails with UnsatisfiedLinkError,
        // so no instance can ever be created.
        System.loadLibrary("com_norvevia_media_NativeAudioStream");
    }

    private static NativeAudioStream mInstance = null;

    private AudioStreamCallback mCallback;

    private NativeAudioStream() {
        // logs combined message with version and build
        Log.i(TAG, "NativeAudioStream <init> >> " + VERSION_STRING);
        nativeInitialize();
    }

    /**
     * Every later call returns the same instance; only the first call pays for native
     * initialisation.
     */
    public static IAudioStream getInstance() {
        if (mInstance == null) {
            mInstance = new NativeAudioStream();
        }
        return mInstance;
    }

    /**
     * The body is empty, so the trace calls throughout produce no output.
     */
    private final void trace(String msg) {
    }

    @Override
    public void setCallback(AudioStreamCallback callback) {
        trace("setCallback");
        mCallback = callback;
    }

    @Override
    public void startStreaming(int sampleRate, int sampleSize, int tag) throws AudioStreamException {
        trace("startStreaming");

        // The manufacturer check is evaluated on each start and passed as the last native
        // argument.
        int reason = nativeStartStreaming(sampleRate, sampleSize, tag, isCamRecordMode());
        // Reason.SUCCESS is 0, so any other code becomes an exception; for example, 3 yields the
        // message "reasonCode=3".
        if (reason != Reason.SUCCESS) {
            throw new AudioStreamException(reason);
        }
    }

    /**
     * Returns true when Build.MANUFACTURER contains "Sony", "LG" or "Google" as a case-sensitive
     * substring; for example, "LGE" matches, but "lge" does not.
     */
    private boolean isCamRecordMode() {
        boolean ret = false;

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.contains("Sony") || manufacturer.contains("LG") || manufacturer.contains("Google")) {
            ret = true;
        }

        trace("isCamRecordMode = " + ret);
        return ret;
    }

    @Override
    public void stopStreaming() throws AudioStreamException {
        trace("stopStreaming");
        nativeStopStreaming();
    }

    @Override
    public void write(short[] samples, int offsetInShorts, int sizeInShorts) throws AudioStreamException {
        trace("write");
        nativeWrite(samples, offsetInShorts, sizeInShorts);
    }

    @Override
    public void configureEchoCancellation(int mode, int maxFilterLength, int sampleRate, int sampleSize) {
        trace("configureEchoCancellation");
        nativeConfigureEchoCancellation(mode, maxFilterLength, sampleRate, sampleSize);
    }

    @Override
    public void setEchoCancellationOn(boolean on) {
        trace("setEchoCancellationOn");
        nativeSetEchoCancellationOn(on);
    }

    @Override
    public boolean isEchoCancellationOn() {
        trace("isEchoCancellationOn");
        return nativeIsEchoCancellationOn();
    }

    /**
     * A captured frame is handed straight to the registered callback, which throws
     * NullPointerException if setCallback was never called.
     */
    @SuppressWarnings("unused")
    private void onCaptureFrame(short[] samples) {
        mCallback.onCapureFrame(samples);
    }

    @SuppressWarnings("unused")
    private void onPlabackFinished() {
        mCallback.onPlaybackFinished();
    }

    private native void nativeConfigureEchoCancellation(int mode, int maxFilterLength, int sampleRate, int sampleSize);

    private native void nativeInitialize();

    private native boolean nativeIsEchoCancellationOn();

    private native void nativeSetEchoCancellationOn(boolean on);

    /**
     * Returns an int status, which startStreaming compares with Reason.SUCCESS.
     */
    private native int nativeStartStreaming(int sampleRate, int sampleSize, int tag, boolean isCamRecordMode);

    private native void nativeStopStreaming();

    private native void nativeWrite(short[] samples, int offsetInShorts, int sizeInShorts);
}

package com.bronci.jalacam.stubs;

import android.util.Log;

import com.norvevia.media.NativeAudioStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's audio device (libcom_norvevia_media_NativeAudioStream) behind
 * {@link NativeAudioStream}, as a Robolectric shadow of its native methods. While streaming, a
 * capture thread hands the object one frame of microphone samples (a 440 Hz tone) every frame
 * period through onCaptureFrame, and each frame written is "played": counted in
 * {@link #getPlayedSamples()}, then reported finished through onPlabackFinished on a playback
 * thread once its duration has passed, frames queueing one after another as on a device.
 * The rate comes in millihertz (PhoneAudio passes SampleRate * 1000): 160 samples at 8000000 make
 * a 20 ms frame. Starting again restarts the device. nativeInitialize and the echo cancellation
 * natives do nothing (left unshadowed).
 */
@Implements(value = NativeAudioStream.class, isInAndroidSdk = false)
public class ShadowNativeAudioStream {

    private static final String TAG = "NativeAudioStream";

    private static ScheduledExecutorService sCapture;
    private static ScheduledExecutorService sPlayback;
    private static long sRateMilliHz;
    private static long sPlayedUntilNanos;
    private static long sPlayedSamples;

    @RealObject
    private NativeAudioStream mRealStream;

    /** Stops streaming and zeroes the counter (after each test, through {@link StandIns}). */
    public static synchronized void reset() {
        stop();
        sPlayedSamples = 0;
    }

    /** Samples written to the device so far. */
    public static synchronized long getPlayedSamples() {
        return sPlayedSamples;
    }

    @Implementation
    protected int nativeStartStreaming(int sampleRate, final int sampleSize, int tag,
            boolean isCamRecordMode) {
        synchronized (ShadowNativeAudioStream.class) {
            if (sampleRate <= 0 || sampleSize <= 0) {
                return -1;
            }
            stop();
            sRateMilliHz = sampleRate;
            sPlayedUntilNanos = 0;
            sCapture = Executors.newSingleThreadScheduledExecutor();
            sPlayback = Executors.newSingleThreadScheduledExecutor();
            final double step = 2 * Math.PI * 440 * 1000 / sampleRate;
            sCapture.scheduleAtFixedRate(new Runnable() {
                long mSample;

                @Override
                public void run() {
                    short[] frame = new short[sampleSize];
                    for (int i = 0; i < sampleSize; i++, mSample++) {
                        frame[i] = (short) (8000 * Math.sin(step * mSample));
                    }
                    callback("onCaptureFrame", ClassParameter.from(short[].class, frame));
                }
            }, nanosOf(sampleSize), nanosOf(sampleSize), TimeUnit.NANOSECONDS);
            return 0;
        }
    }

    @Implementation
    protected void nativeWrite(short[] samples, int offsetInShorts, int sizeInShorts) {
        synchronized (ShadowNativeAudioStream.class) {
            if (sPlayback == null) {
                return;
            }
            sPlayedSamples += sizeInShorts;
            long now = System.nanoTime();
            sPlayedUntilNanos = Math.max(now, sPlayedUntilNanos) + nanosOf(sizeInShorts);
            sPlayback.schedule(new Runnable() {
                @Override
                public void run() {
                    callback("onPlabackFinished");
                }
            }, sPlayedUntilNanos - now, TimeUnit.NANOSECONDS);
        }
    }

    @Implementation
    protected void nativeStopStreaming() {
        stop();
    }

    private static synchronized void stop() {
        if (sCapture != null) {
            sCapture.shutdownNow();
            sPlayback.shutdownNow();
        }
        sCapture = null;
        sPlayback = null;
    }

    private static long nanosOf(long samples) {
        return samples * 1000_000_000_000L / sRateMilliHz;
    }

    /** Calls the object back as the device's thread does; an exception there is logged. */
    private void callback(String method, ClassParameter<?>... args) {
        try {
            ReflectionHelpers.callInstanceMethod(mRealStream, method, args);
        } catch (RuntimeException e) {
            Log.e(TAG, method + " failed", e);
        }
    }
}

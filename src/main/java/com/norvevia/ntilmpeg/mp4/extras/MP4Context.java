/*
 * Exposes a native MP4 writing library through one lazily created shared instance, and loads that
 * library when the class is initialised. Every operation is a native method that returns an int
 * status or nothing. Java keeps no state beyond the singleton, so call order and status handling
 * depend entirely on the native side.
 */
package com.norvevia.ntilmpeg.mp4.extras;

public final class MP4Context {
    public static final String VERSION = "1.5.3";
    public static final int CORE_VERSION = 21;

    public static final int BUILD = 1530001;

    static {
        System.loadLibrary("ntil-android-mp4c-extras");
    }

    private static MP4Context mMP4Context = null;

    /**
     * Because the constructor is private, getInstance is the only way to obtain an instance.
     */
    private MP4Context() {

    }

    public static MP4Context getInstance() {
        if (null == mMP4Context) {
            mMP4Context = new MP4Context();
        }

        return mMP4Context;
    }

    public native int createFile(String filePath, MP4VideoInfo videoInfo, MP4AudioInfo audioInfo);

    public native int encoderInit();

    public native void encoderRelease();

    public native int setAudioParam(MP4AudioInfo audioInfo);

    public native void setSmartWriteTimestamp(int shortRangeDis, boolean enable, int longRangeDis1, int longRangeDis2);

    public native int setVideoParam(MP4VideoInfo videoInfo);

    public native int transferRawToMp4(String in_file, String out_file);

    public native int writeAdtsAAC(byte[] buffer, int length, int timestamp);

    public native int writeAudio(byte[] buffer, int length, int sampleCount);

    /**
     * Both parameter-set lengths are passed as short, so each must fit in at most 32767.
     */
    public native int writeAvcC(byte[] sps, short spsLength, byte[] pps, short ppsLength);

    public native int writeDone();

    public native int writeFrame(byte[] buffer, int bufferLength, int sampleCount, boolean isKeyFrame);

    public native int writeH264(byte[] buffer, int bufferLength, int sampleCount, boolean isKeyFrame);

    public native int writeJpegConfig(byte[] buffer, int length);

    public native int writeLocalAudio(byte[] buffer, int length, int sampleCount, int timestamp);

    public native int writeRemoteAudio(byte[] buffer, int length, int sampleCount, int timestamp);

    public native int writeVOL(byte[] buffer, int length);
}

package com.norvevia.codec;

/**
 * VideoCodec class
 * class to implement video decoding
 */
public class VideoCodec {

    /**
     * This is the same MediaCodec singleton that AudioCodec uses.
     */
    private static MediaCodec mediaCodecHandle;
    private static VideoCodec videoCodec;
    /**
     * Records whether channel 0's video decoder has been created, so that decode creates it only
     * once.
     */
    private boolean Enable_VideoCodec;

    private VideoCodec() {
        Enable_VideoCodec = false;
    }

    /**
     * get instance for initialization of class
     *
     * @return handle of VideoCodec
     */
    public static VideoCodec getInstance() {
        if (videoCodec == null) {
            videoCodec = new VideoCodec();
            // Set only on first creation, so mediaCodecHandle is non-null once getInstance has
            // run.
            mediaCodecHandle = MediaCodec.getInstance();
        }
        return videoCodec;
    }

    /**
     * initial video decoder
     *
     * @return true if success. False if fail.
     */
    public boolean initial() {
        if (null == videoCodec || null == mediaCodecHandle)
            return false;

        // The native return code is ignored, so this reports true even if Initialize fails.
        mediaCodecHandle.Initialize();
        return true;
    }

    /**
     * Release video decoder
     *
     * @return true if success. False if fail.
     */
    public boolean release() {
        if (null == videoCodec || null == mediaCodecHandle)
            return false;

        if (Enable_VideoCodec) {
            // Only channel 0 is ever used by this wrapper.
            mediaCodecHandle.CloseVideoDecode(0);
            Enable_VideoCodec = false;
        }
        return true;
    }

    /**
     * Video decode
     *
     * @param pData        video frame data
     * @param size         size of pData
     * @param nPayloadType video payload type
     * @param nFrameType   video frame type of I or P frame
     * @param timeStamp    time stamp
     * @param nFrameSeq    frame sequence
     * @param nFrameRate   frame rate
     * @return 0 if success. <0 if fail.
     */
    public int decode(byte[] pData, int size, int nPayloadType, int nFrameType, int timeStamp, int nFrameSeq, int nFrameRate) {
        // -5000: decoder not initialized
        if (null == videoCodec || null == mediaCodecHandle)
            return -5000;

        if (!Enable_VideoCodec) {
            // The decoder is created on the first frame with RGBA output and that frame's payload
            // type. Later frames reuse it until release() is called.
            int iRet = mediaCodecHandle.CreateVideoDecode(0, nPayloadType, DisplayType.FMT_RGBA);
            if (iRet < 0)
                return iRet;
            // The flag stays false on failure, so the next decode tries to create the decoder
            // again.
            Enable_VideoCodec = true;
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.nFrameRate = nFrameRate;
        videoInfo.nFrameSeq = nFrameSeq;
        videoInfo.nFrameType = nFrameType;
        videoInfo.nPayloadType = nPayloadType;
        videoInfo.uTimeStamp = timeStamp;
        // A null VideoInfo cannot reach this call, because the object is always built just above.
        return mediaCodecHandle.PushVideoDecodeData(0, pData, size, videoInfo);
    }

    /**
     * set video decoded callback
     *
     * @param callback VideoCallback interface
     * @return true if success. False if fail.
     */
    public boolean setVideoCallback(VideoCallback callback) {
        if (null == videoCodec || null == mediaCodecHandle)
            return false;

        // Stored in the shared MediaCodec, so this replaces any video callback that was set
        // directly on it.
        mediaCodecHandle.setVideoCallback(callback);
        return true;
    }
}

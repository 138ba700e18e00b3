package com.norvevia.codec;

/**
 * AudioCodec class
 * Class to implement audio decoding
 */
public class AudioCodec {

    /**
     * Shared by every AudioCodec call; this is the same MediaCodec singleton that VideoCodec uses.
     */
    private static MediaCodec mediaCodecHandle;
    private static AudioCodec audioCodec;
    /**
     * Records whether channel 0's audio decoder has been created, so that decode creates it only
     * once.
     */
    private boolean Enable_AudioCodec;
    private AudioCallback callback;

    private AudioCodec() {
        Enable_AudioCodec = false;
    }

    /**
     * get instance for initialization of class
     *
     * @return handle of AudioCodec
     */
    public static AudioCodec getInstacne() {
        if (audioCodec == null) {
            audioCodec = new AudioCodec();
            // Set only on first creation, so mediaCodecHandle is non-null once getInstacne has
            // run.
            mediaCodecHandle = MediaCodec.getInstance();
        }
        return audioCodec;
    }

    /**
     * initial audio decoder
     *
     * @return true if success. False if fail.
     */
    public boolean initial() {
        // Both fields are null until getInstacne() has been called at least once.
        if (null == audioCodec || null == mediaCodecHandle)
            return false;

        // The native return code is ignored, so this reports true even if Initialize fails.
        mediaCodecHandle.Initialize();
        return true;
    }

    /**
     * Release audio decoder
     *
     * @return true if success. False if fail.
     */
    public boolean release() {
        if (null == audioCodec || null == mediaCodecHandle)
            return false;

        if (Enable_AudioCodec) {
            // Only channel 0 is ever used by this wrapper.
            mediaCodecHandle.CloseAudioDecode(0);
            Enable_AudioCodec = false;
        }
        return true;
    }

    /**
     * Audio decode
     *
     * @param pData        audio frame data
     * @param size         size of pData
     * @param nPayloadType audio payload type
     * @param timeStamp    time stamp
     * @param nFrameSeq    frame sequence
     * @return 0 if success. <0 if fail.
     */
    public int decode(byte[] pData, int size, int nPayloadType, int timeStamp, int nFrameSeq) {
        // -5000: decoder not initialized
        if (null == audioCodec || null == mediaCodecHandle)
            return -5000;

        // The decoder is created lazily on the first frame, using that frame's payload type. Later
        // frames with a different payload type reuse the same decoder until release() is called.
        if (!Enable_AudioCodec) {
            int iRet = mediaCodecHandle.CreateAudioDecode(0, nPayloadType);
            // The flag stays false on failure, so the next decode tries to create the decoder
            // again.
            if (iRet < 0)
                return iRet;
            Enable_AudioCodec = true;
        }

        AudioInfo audioInfo = new AudioInfo();
        audioInfo.nFrameSeq = nFrameSeq;
        audioInfo.nPayloadType = nPayloadType;
        // The int timestamp widens into the long field; a negative int stays negative.
        audioInfo.uTimeStamp = timeStamp;
        return mediaCodecHandle.PushAudioDecodeData(0, pData, size, audioInfo);
    }

    /**
     * set audio decoded callback
     *
     * @param callback AudioCallback interface
     * @return true if success. False if fail.
     */
    public boolean setAudioCallback(AudioCallback callback) {
        if (null == audioCodec || null == mediaCodecHandle)
            return false;

        // Stored in the shared MediaCodec, so this replaces any audio callback that was set
        // directly on it.
        mediaCodecHandle.setAudioCallback(callback);
        return true;
    }
}

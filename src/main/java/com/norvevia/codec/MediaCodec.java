package com.norvevia.codec;

/**
 * MediaCodec class
 * control class to implement audio decoding
 * or video decoding
 */
public class MediaCodec {
    /**
     * Process-wide singleton, created lazily in getInstance without synchronization.
     */
    private static MediaCodec codecHandle;
    private VideoCallback videoCallback = null;
    private AudioCallback audioCallback = null;
    /**
     * These fixed strings are what getVersion and getBuild report; they are not read from the
     * native library.
     */
    private String vrsion = "1030004";
    private String build = "2019100301";

    /**
     * Inner non-static class holding codec kind constants; nothing shown uses them.
     */
    public class JitterType {
        public static final int CODEC_VIDEO = 0;
        public static final int CODEC_AUDIO = 1;
    }

    /**
     * get Instance of class
     *
     * @return MediaCodec handle
     */
    public static MediaCodec getInstance() {
        if (null == codecHandle) {
            codecHandle = new MediaCodec();
        }
        return codecHandle;
    }

    /**
     * get version of media codec library
     *
     * @return return version of media codec library 1030004
     */
    public String getVersion() {
        return vrsion;
    }

    /**
     * get build of media codec library
     *
     * @return return build of media codec library 2019100301
     */
    public String getBuild() {
        return build;
    }

    static {
        // Runs when the class is first used; the native methods below depend on this library.
        System.loadLibrary("mediacodec");
    }

    /**
     * Initialize decoder
     *
     * @return 0 if success. <0 if fail.
     */
    public native int Initialize();

    /**
     * Release decoder
     *
     * @return 0 if success. <0 if fail.
     */
    public native int Release();

    /**
     * Open or Close show debug message log
     *
     * @param enable true or false
     */
    public native void ShowDebugMessage(boolean enable);

    /**
     * Creating the audio decoder for decode audio data.
     *
     * @param nChannelID   channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param nPayloadType according the <code><i>MediaType.java</i></code> to define the suitable value.
     * @return 0 if success. <0 if fail.
     */
    public native int CreateAudioDecode(int nChannelID, int nPayloadType);

    /**
     * Closing the audio decoder.
     *
     * @param nChannelID channel IDs are 0, 1, 2, or 3 for the same stream.
     * @return 0 if success. <0 if fail.
     */
    public native int CloseAudioDecode(int nChannelID);

    /**
     * Creating the video decoder for decode video data.
     *
     * @param nChannelID   channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param nPayloadType according the <code><i>MediaType.java</i></code> to define the suitable value.
     * @param nDispType    according the <code><i>DisplayType.java</i></code> to define the suitable value.
     * @return 0 if success. <0 if fail.
     */
    public native int CreateVideoDecode(int nChannelID, int nPayloadType, int nDispType);

    /**
     * Closing the video decoder.
     *
     * @param nChannelID channel IDs are 0, 1, 2, or 3 for the same stream.
     * @return 0 if success. <0 if fail.
     */
    public native int CloseVideoDecode(int nChannelID);


    /**
     * Pushing the audio data for audio decoding.
     *
     * @param nChannelID   channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param pAudio       the audio data in bytes array.
     * @param nLen         the length of the audio data length.
     * @param nPayloadType type value which according the <code><i>MediaType.java</i></code> to define the suitable value.
     * @param uTimeStamp   timestamp for the audio data.
     * @param nFrameSeq    the sequence value for the audio data.
     * @return 0 if success. <0 if fail.
     */
    public native int PushAudioDecodeData(int nChannelID, byte[] pAudio, int nLen, int nPayloadType,
                                          long uTimeStamp, int nFrameSeq);

    /**
     * Receives decoded audio data and hands it to the audio callback, the format of pcm data is 16bit.<br><br>
     * <i>The parameters of this callback function are defined like: <br/>
     * <code>void onAudioDecoded(int channel,short[] nSamples, int nLen, int nPCMSize, int nChannelID, AudioInfo nInfo)<br/>
     * </code><br><br></i>
     *
     * @param channel    channel
     * @param samples    the PCM daa for playing audio.
     * @param nLen       the length of the samples.
     * @param nPCMSize   the size for the samples.
     * @param nChannel   the channel value. (0, 1). 0:mono channel, 1:dual channel.
     * @param nPayload   payload type of the audio frame.
     * @param uTimeStamp timestamp of the audio frame.
     * @param nFrameSeq  sequence of the audio frame.
     * @return always 0.
     */
    private int JPushAudio(int channel, short[] samples, int nLen, int nPCMSize, int nChannel, int nPayload, long uTimeStamp, int nFrameSeq) {
        // Decoded samples are dropped quietly when no audio callback is set. The native side still
        // receives 0.
        if (null != audioCallback) {
            // A fresh AudioInfo is made for each frame, so a listener may keep a reference to it.
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.nFrameSeq = nFrameSeq;
            audioInfo.nPayloadType = nPayload;
            audioInfo.uTimeStamp = uTimeStamp;
            audioCallback.onAudioDecoded(channel, samples, nLen, nPCMSize, nChannel, audioInfo);
        }
        return 0;
    }

    /**
     * Pushing the video data for video decoding.
     *
     * @param nChannelID   channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param pVideo       the video data in bytes array.
     * @param nLen         the length of the video data.
     * @param nPayloadType type value which according the <code><i>MediaType.java</i></code> to define the suitable value.
     * @param uTimeStamp   timestamp for the video data. (Unit: millisecond)
     * @param nRate        the frame rate value.
     * @param nFrameType   the video data frame of I or P. Use 1 for I frame and 0 is for P frame.
     * @param nFrameSeq    the sequence value for the video data.
     * @return 0 if success. <0 if fail.
     */
    public native int PushVideoDecodeData(int nChannelID, byte[] pVideo, int nLen, int nPayloadType,
                                          long uTimeStamp, int nRate, int nFrameType, int nFrameSeq);

    /**
     * Receives decoded video data and hands it to the video callback.<br>
     * <i>The parameters of this callback function are defined like:</i><br/>
     * <code>void onVideoDecoded(int channel,byte[] pData, int nLen, int nType, int nChannelID, VideoInfo pInfo);</code> <br>
     *
     * @param channel    channel
     * @param pData      the video decoded data in bytes array, which could be directly to update the display frame in Bitmap object.
     * @param nLen       the length of the samples.
     * @param nType      the format type of the video decoded data. This value is according the dispType parameter which set in CreateVideoDecode()
     * @param nChannel   the channel value.
     * @param nPayload   payload type of the video frame.
     * @param uTimeStamp timestamp of the video frame.
     * @param nRate      frame rate of the video frame.
     * @param nFrameType frame type of the video frame.
     * @param nFrameSeq  sequence of the video frame.
     * @return always 0.
     */
    private int JPushVideo(int channel, byte[] pData, final int nLen, int nType, int nChannel,
                           int nPayload, long uTimeStamp, int nRate, int nFrameType, int nFrameSeq) {
        // Decoded frames are dropped quietly when no video callback is set.
        if (null != videoCallback) {
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.nFrameRate = nRate;
            videoInfo.nFrameSeq = nFrameSeq;
            videoInfo.nFrameType = nFrameType;
            videoInfo.nPayloadType = nPayload;
            videoInfo.uTimeStamp = uTimeStamp;
            videoCallback.onVideoDecoded(channel, pData, nLen, nType, nChannel, videoInfo);
        }
        return 0;
    }

    /**
     * set video decode callback for show image
     *
     * @param videoCallback VideoCallback interface
     */
    public void setVideoCallback(VideoCallback videoCallback) {
        // A plain field write with no synchronization. A callback set on one thread may not be
        // seen right away by the thread that decodes.
        this.videoCallback = videoCallback;
    }

    /**
     * set audio decode callback for play audio
     *
     * @param audioCallback AudioCallback interface
     */
    public void setAudioCallback(AudioCallback audioCallback) {
        this.audioCallback = audioCallback;
    }

    /**
     * Pushing the video data for video decoding.
     *
     * @param nChannelID  channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param pVideo      the video data in bytes array.
     * @param nLen        the length of the video data.
     * @param videoInfo   the VideoInfo object.
     * @return 0 if success. <0 if fail.
     */
    public int PushVideoDecodeData(int nChannelID, byte[] pVideo, int nLen, VideoInfo videoInfo) {
        if (videoInfo != null) {
            // Unpacks the VideoInfo fields into the native call.
            return PushVideoDecodeData(nChannelID, pVideo, nLen, videoInfo.nPayloadType, videoInfo.uTimeStamp,
                    videoInfo.nFrameRate, videoInfo.nFrameType, videoInfo.nFrameSeq);
        }
        // -1 is returned for a null VideoInfo without touching the decoder.
        return -1;
    }

    /**
     * Pushing the video data for video decoding.
     *
     * @param nChannelID  channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param pVideo      the video data in bytes array.
     * @param nLen        the length of the video data.
     * @return 0 if success. <0 if fail.
     */
    public int PushVideoDecodeData(int nChannelID, byte[] pVideo, int nLen){
        // All metadata is sent as 0: payload type 0, timestamp 0, rate 0, frame type 0 (a P frame)
        // and sequence 0.
        return PushVideoDecodeData(nChannelID, pVideo, nLen, 0, 0, 0, 0, 0);
    }

    /**
     * Pushing the audio data for audio decoding.
     *
     * @param nChannelID  channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param pAudio      the audio data in bytes array.
     * @param nLen        the length of the audio data length.
     * @param audioInfo   the AudioInfo object.
     * @return 0 if success. <0 if fail.
     */
    public int PushAudioDecodeData(int nChannelID, byte[] pAudio, int nLen, AudioInfo audioInfo) {
        if (audioInfo != null) {
            return PushAudioDecodeData(nChannelID, pAudio, nLen, audioInfo.nPayloadType, audioInfo.uTimeStamp,
                    audioInfo.nFrameSeq);
        }
        // -1 is returned for a null AudioInfo without touching the decoder.
        return -1;
    }

    /**
     * Pushing the audio data for audio decoding.
     *
     * @param nChannelID  channel IDs are 0, 1, 2, or 3 for the same stream.
     * @param pAudio      the audio data in bytes array.
     * @param nLen        the length of the audio data length.
     * @return 0 if success. <0 if fail.
     */
    public int PushAudioDecodeData(int nChannelID, byte[] pAudio, int nLen){
        // Payload type, timestamp and sequence are all sent as 0. Payload type 0 is the value of
        // MediaType.G711U.
        return PushAudioDecodeData(nChannelID, pAudio, nLen, 0, 0, 0);
    }
}

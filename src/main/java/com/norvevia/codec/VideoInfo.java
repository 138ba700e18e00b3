package com.norvevia.codec;

/**
 * Plain data holder with no validation; fields default to 0.
 */
public class VideoInfo {
    /**
     * Payload type of video frame
     */
    public int nPayloadType;
    /**
     * Timestamp of video frame
     */
    public long uTimeStamp;
    /**
     * Frame rate  of video frame
     */
    public int nFrameRate;
    /**
     * Frame type  of video frame
     */
    public int nFrameType;

    /**
     * Sequence of video frame, start from 0
     */
    public int nFrameSeq;
}

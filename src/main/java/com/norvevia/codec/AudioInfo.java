package com.norvevia.codec;

/**
 * Plain data holder with no validation; fields default to 0.
 */
public class AudioInfo {
    /**
     * Payload type of audio frame
     */
    public int nPayloadType;
    /**
     * Timestamp of audio frame
     */
    public long uTimeStamp;
    /**
     * Sequence of audio frame, start from 0
     */
    public int nFrameSeq;
}

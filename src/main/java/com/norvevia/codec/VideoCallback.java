package com.norvevia.codec;

/**
 * VideoCallback class
 * Interface for video decoding callback
 */
public interface VideoCallback {
    /**
     * This callback function is to get the decoded video image
     *
     * @param channel    channel ID to override
     * @param pData      the video display data in bytes array to display on the screen
     * @param nLen       the length of the samples
     * @param nDispType  the format type of the video display data.
     * @param nChannelID the video decoding channel. 0 for master stream, 1 for slave stream.
     * @param pInfo      <i>VideoInfo</i> object.
     */
    void onVideoDecoded(int channel, byte[] pData, int nLen, int nDispType, int nChannelID, VideoInfo pInfo);
}

package com.norvevia.codec;

/**
 * AudioCallback class
 * Interface for audio decoding callback
 */
public interface AudioCallback {
    /**
     * <b> audio decoder callback </b></br>
     *
     * @param channel    channel ID to override
     * @param samples    pcm audio sample buffer
     * @param size       valid size of audio frame
     * @param nPCMSize   pcm size
     * @param nChannelID the channel ID for decode
     * @param info       only has <i>nPayloadType</i> and <i>uTimeStamp</i> values.
     */
    void onAudioDecoded(int channel, short[] samples, int size, int nPCMSize, int nChannelID, AudioInfo info);
}

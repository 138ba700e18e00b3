/*
 * Outgoing audio frame that adds no fields or methods of its own. Each of the four constructors
 * forwards its arguments unchanged to the matching BaseAudioFrame constructor.
 */
package com.norvevia.c2c;

public class SendAudioFrame extends BaseAudioFrame {

    public SendAudioFrame(int line, byte[] data, int length,
                          PayloadType payloadType, int timestamp, int frameId) {
        super(line, data, length, payloadType, timestamp, frameId);
    }

    public SendAudioFrame(byte[] data, int layoutType, int bitsPerSample,
                          int samplesPerSecond, int soundTrackType) {
        super(data, layoutType, bitsPerSample, samplesPerSecond, soundTrackType);
    }

    /**
     * Same as the first constructor, except that the payload type arrives as a raw int code
     * instead of a PayloadType value.
     */
    public SendAudioFrame(int line, byte[] data, int length, int payloadType,
                          int timestamp, int frameId) {
        super(line, data, length, payloadType, timestamp, frameId);
    }

    public SendAudioFrame(byte[] data, int layoutType,
                          PayloadType payloadType, int timestamp, int frameId) {
        super(data, layoutType, payloadType, timestamp, frameId);
    }


}

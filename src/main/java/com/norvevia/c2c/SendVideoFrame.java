/*
 * Holds one outgoing video frame: its bytes and their length, a line, a frame type, a payload
 * type, and timing, GOP and rate values. The two constructors differ only in how the payload type
 * is given: either as a raw int code, which is matched against PayloadType, or as the enum itself.
 * All fields are then read through getters. Numeric fields start at -1, and payloadTypeCode keeps
 * that value when the enum constructor is used.
 */
package com.norvevia.c2c;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SendVideoFrame implements MediaFrame {
    private static final long serialVersionUID = 2019017079482370416L;

    /**
     * Values expected in frameType. getFrameTypeName names the last three, and -1 or any other
     * value falls to its default text.
     */
    public static final int FRAME_TYPE_UNKNOWN = -1;
    public static final int FRAME_TYPE_P = 0;
    public static final int FRAME_TYPE_I = 1;
    public static final int FRAME_TYPE_IDR = 2;

    /**
     * With SOURCE retention, the annotation is dropped at compile time. It only marks int
     * parameters and return values meant to hold a FRAME_TYPE_ value, and nothing checks them at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FrameType {
    }

    private int line = -1;
    private byte[] data = null;
    private int length = -1;
    private int frameType = -1;
    private PayloadType payloadType = PayloadType.UNKNOWN;
    private int payloadTypeCode = -1;
    private int timestamp = -1;
    private int frameId = -1;
    private int gopId = -1;
    private int fps = -1;
    private int bitRate = -1;

    /**
     * Takes the payload as a raw code; payloadType is looked up from it and stays UNKNOWN when no
     * type has that code.
     */
    public SendVideoFrame(int line, byte[] data, int length,
                          @FrameType int frameType, int payloadType, int timestamp, int frameId,
                          int gopId, int fps, int bitRate) {
        this.line = line;
        // The caller's array is stored as is, not copied, so later changes to it show up in this
        // frame.
        this.data = data;
        this.length = length;
        this.frameType = frameType;
        this.timestamp = timestamp;
        this.frameId = frameId;
        this.gopId = gopId;
        this.fps = fps;
        this.payloadTypeCode = payloadType;
        // There is no break, so if two types shared a code, the last one in values() order would
        // be kept.
        for (PayloadType type : PayloadType.values()) {
            if (type.getCode() == payloadType) {
                this.payloadType = type;
            }
        }
        this.bitRate = bitRate;
    }

    public SendVideoFrame(int line, byte[] data, int length, @FrameType int frameType,
                          PayloadType payloadType, int timestamp, int frameId, int gopId,
                          int fps, int bitRate) {
        this.line = line;
        this.data = data;
        this.length = length;
        this.frameType = frameType;
        this.timestamp = timestamp;
        this.frameId = frameId;
        this.gopId = gopId;
        this.fps = fps;
        // payloadTypeCode is not derived here and stays -1, so getPayloadTypeCode returns -1 for
        // frames built this way.
        this.payloadType = payloadType;
        this.bitRate = bitRate;
    }

    @Override
    public String toString() {
        String linePart = "line=" + this.line;
        // Appending an array prints its type and identity hash, not its bytes.
        String dataPart = "\ndata=" + this.data;
        String lengthPart = "\nlength=" + this.length;
        String frameTypePart = "\nframeType=" + this.frameType;
        String timestampPart = "\ntimestamp=" + this.timestamp;
        String frameIdPart = "\nframeId=" + this.frameId;
        String gopIdPart = "\ngopId=" + this.gopId;
        String fpsPart = "\nfps=" + this.fps;
        String payloadTypePart = "\npayloadType=" + this.payloadType;
        String bitRatePart = "\nbitRate=" + this.bitRate;
        return linePart + dataPart + lengthPart + frameTypePart + timestampPart + frameIdPart + gopIdPart + fpsPart + payloadTypePart + bitRatePart;
    }

    public int getLine() {
        return this.line;
    }

    @FrameType
    public int getFrameType() {
        return this.frameType;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public int getFrameId() {
        return this.frameId;
    }

    public int getGopId() {
        return this.gopId;
    }

    public int getFps() {
        return this.fps;
    }

    public int getBitRate() {
        return this.bitRate;
    }

    public String getFrameTypeName() {
        String name;
        switch (this.frameType) {
            case FRAME_TYPE_P:
                name = "FRAME_TYPE_P";
                break;
            case FRAME_TYPE_I:
                name = "FRAME_TYPE_I";
                break;
            case FRAME_TYPE_IDR:
                name = "FRAME_TYPE_IDR";
                break;
            default:
                // For example, FRAME_TYPE_UNKNOWN gives "unknown video frame type=-1".
                name = "unknown video frame type=" + this.frameType;
        }
        return name;
    }

    @Override
    public PayloadType getPayloadType() {
        return payloadType;
    }

    @Override
    public int getPayloadTypeCode() {
        return payloadTypeCode;
    }

    @Override
    public byte[] getData() {
        // Returns the stored array itself, so a caller that writes into it changes this frame's
        // data.
        return this.data;
    }

    @Override
    public int getLength() {
        return this.length;
    }
}

/*
 * Holds one audio frame's bytes, length, timestamp, frame id, optional line and payload type as a
 * MediaFrame. Every public constructor chains into the private one that stores the data, then sets
 * the payload type from either an enum value or an integer code. The two setPayloadType overloads
 * keep payloadType and payloadTypeCode in step.
 */
package com.norvevia.c2c;

public class BaseAudioFrame implements MediaFrame {
	private static final long serialVersionUID = -3575091570450722823L;
	
	/**
	 * Stays -1 when a constructor without a line argument is used.
	 */
	private int line = -1;
	private byte[] data = null;
	private int length = -1;
	private PayloadType payloadType = PayloadType.UNKNOWN;
	private int payloadTypeCode = -1;
	private int timestamp = -1;
	private int frameId = -1;
	
	
	
	/**
	 * The byte array is kept by reference, so later writes to it by the caller show up in this
	 * frame.
	 */
	private BaseAudioFrame(byte[] data, int length, int timestamp, int frameId) {
		this.data = data;
		this.length = length;
		this.timestamp = timestamp;
		this.frameId = frameId;
		
	}
	

	public BaseAudioFrame(int line, byte[] data, int length, PayloadType payloadType, int timestamp, int frameId) {
		this(line, data, length, timestamp, frameId);
		setPayloadType(payloadType);
	}
	

	public BaseAudioFrame(byte[] data, int length, int payloadTypeCode, int timestamp, int frameId) {
		this(data, length, timestamp, frameId);
		setPayloadType(payloadTypeCode);
	}
	
	
	public BaseAudioFrame(int line, byte[] data, int length, int payloadTypeCode, int timestamp, int frameId) {
		this(line, data, length, timestamp, frameId);
		setPayloadType(payloadTypeCode);
	}
	
	
	public BaseAudioFrame(byte[] data, int length, PayloadType payloadType, int timestamp, int frameId) {
		this(data, length, timestamp, frameId);
		setPayloadType(payloadType);
	}
	
	
	private BaseAudioFrame(int line, byte[] data, int length, int timestamp, int frameId) {
		this(data, length, timestamp, frameId);
		this.line = line;
		
	}
	
	
	/**
	 * Stores the raw code even when no enum constant has it; payloadType then keeps its prior
	 * value, which is UNKNOWN for a new frame. If several constants share a code, the last one in
	 * values() order wins.
	 */
	public void setPayloadType(int payloadTypeCode) {
		this.payloadTypeCode = payloadTypeCode;

		for(PayloadType type:PayloadType.values()) {
			if(type.getCode() == payloadTypeCode) {
				payloadType = type;
			}
		}
	}

	
	public void setPayloadType(PayloadType payloadType) {
		this.payloadType = payloadType;
		payloadTypeCode = payloadType.getCode();
	}	

	
	public int getLine() {
		return line;
	}
	
	
	public PayloadType getPayloadType() {
		return payloadType;
	}
	
	
	public byte[] getData() {
		return data;
	}
	
	
	public int getLength() {
		return length;
	}
	
	
	public int getTimestamp() {
		return timestamp;
	}

	
	public int getFrameId() {
		return frameId;
	}
	
	
	public void setLine(int line) {
		this.line = line;
	}

	
	/**
	 * Shows data as the array's default object string rather than its bytes, and leaves out length
	 * and payloadTypeCode.
	 */
	public String toString() {
		String str = "line=" + line;
		str += "\ndata=" + data;
		str += "\npayloadType=" + payloadType;
		str += "\ntimestamp=" + timestamp;
		str += "\nframeId=" + frameId;
		
		return str;
	}

	
	@Override
	public int getPayloadTypeCode() {
		return payloadTypeCode;
	}
}

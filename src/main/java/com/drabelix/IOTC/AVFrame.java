package com.drabelix.IOTC;

/**
 * One received audio or video frame: its data and the 16-byte frame-info header that
 * {@link AVIOCTRLDEFs.SFrameInfo} builds (codec id @0, flags @2, camera index @3, online number @4,
 * timestamp @12, little-endian).
 */
public class AVFrame {

	public byte[] frmData;
	private long frmNo;
	private byte frmState;
	private short codecId;
	private byte flags;
	private byte camIndex;
	private byte onlineNum;
	private int timeStamp;

	/**
	 * frameInfo must hold at least 16 bytes. frmData is kept as the same array, not a copy, and
	 * frmSize is not stored.
	 */
	public AVFrame(long frmNo, byte frmState, byte[] frameInfo, byte[] frmData, int frmSize) {
		this.frmNo = frmNo;
		this.frmState = frmState;
		this.frmData = frmData;
		// Read as a signed short, so codec ids above 0x7FFF come back negative. For example, bytes
		// 4E 00 at offset 0 give 78.
		codecId = Packet.byteArrayToShort_Little(frameInfo, 0);
		flags = frameInfo[2];
		camIndex = frameInfo[3];
		onlineNum = frameInfo[4];
		timeStamp = Packet.byteArrayToInt_Little(frameInfo, 12);
	}

	public long getFrmNo() {
		return frmNo;
	}

	public short getCodecId() {
		return codecId;
	}

	public byte getFlags() {
		return flags;
	}

	public byte getCamIndex() {
		return camIndex;
	}

	public byte getOnlineNum() {
		return onlineNum;
	}

	public int getTimeStamp() {
		return timeStamp;
	}
}

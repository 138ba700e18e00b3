package com.drabelix.IOTC;

/**
 * Little-endian conversions and C strings for the fixed-layout IOCTRL structures.
 */
public class Packet {

	public static byte[] intToByteArray_Little(int value) {
		// For example, 0x12345678 becomes 78 56 34 12.
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static int byteArrayToInt_Little(byte[] buf, int offset) {
		// & 0xFF stops sign extension; without it, a byte of 0x80 or above would fill the higher
		// bits with ones.
		return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8) | ((buf[offset + 2] & 0xFF) << 16)
				| ((buf[offset + 3] & 0xFF) << 24);
	}

	public static byte[] shortToByteArray_Little(short value) {
		return new byte[] { (byte) value, (byte) (value >>> 8) };
	}

	public static short byteArrayToShort_Little(byte[] buf, int offset) {
		// The cast keeps the sign, so FF FF reads as -1.
		return (short) ((buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8));
	}

	/**
	 * Reads a NUL-terminated string from a fixed field, one char per byte; without a NUL the whole
	 * array is used.
	 */
	public static String getString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length && data[i] != 0; i++) {
			// Each byte becomes a char as it is, so bytes above 0x7F become chars 0xFF80 to 0xFFFF
			// rather than Latin-1.
			sb.append((char) data[i]);
		}
		return sb.toString();
	}
}

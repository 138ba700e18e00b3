package com.drabelix.IOTC;

/**
 * Payload builders of the IOCTRL messages sent to the camera. Every multi-byte field is
 * little-endian.
 */
public class AVIOCTRLDEFs {

	/**
	 * Device information request (816 / 0x330; also sent as 0x100 right after connecting). The
	 * payload is 4 reserved zero bytes.
	 */
	public static class SMsgAVIoctrlDeviceInfoReq {

		public static byte[] parseContent() {
			return new byte[4];
		}
	}
}

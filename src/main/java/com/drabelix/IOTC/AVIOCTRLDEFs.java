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

	/**
	 * Frame-info header of a received frame (16 bytes): codec id @0 (2), flags @2, camera index @3,
	 * online number @4, 7 reserved, timestamp @12 (4). {@link AVFrame} reads it back.
	 */
	public static class SFrameInfo {

		public static byte[] parseContent(short codec_id, byte flags, byte cam_index, byte online_num, int timestamp) {
			byte[] result = new byte[16];
			// codec_id 0x004E becomes bytes 4E 00. Bytes 5 to 11 stay zero as the reserved gap.
			System.arraycopy(Packet.shortToByteArray_Little(codec_id), 0, result, 0, 2);
			result[2] = flags;
			result[3] = cam_index;
			result[4] = online_num;
			System.arraycopy(Packet.intToByteArray_Little(timestamp), 0, result, 12, 4);
			return result;
		}
	}

	/**
	 * Set-password request (818 / 0x332): old password [32] @0, new password [32] @32, each
	 * NUL-terminated (a password holds at most 31 bytes).
	 */
	public static class SMsgAVIoctrlSetPasswdReq {

		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] result = new byte[64];
			// getBytes() uses the platform default charset. A null password throws here, and one
			// longer than 31 bytes is cut to 31.
			putField(result, 0, oldPwd.getBytes(), 32);
			putField(result, 32, newPwd.getBytes(), 32);
			return result;
		}
	}

	/** Supported-stream request (808 / 0x328): 4 reserved zero bytes. */
	public static class SMsgAVIoctrlGetSupportStreamReq {

		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** Audio-out format request (810 / 0x32A): 4 reserved zero bytes. */
	public static class SMsgAVIoctrlGetAudioOutFormatReq {

		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** Time-zone request (928 / 0x3A0): 4 reserved zero bytes. */
	public static class SMsgAVIoctrlTimeZone {

		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** Environment-mode request (866 / 0x362): channel @0 (4), 4 reserved. */
	public static class SMsgAVIoctrlGetEnvironmentReq {

		public static byte[] parseContent(int channel) {
			byte[] result = new byte[8];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			return result;
		}
	}

	/** Stream-control (video quality) request (802 / 0x322): channel @0 (4), 4 reserved. */
	public static class SMsgAVIoctrlGetStreamCtrlReq {

		public static byte[] parseContent(int channel) {
			byte[] result = new byte[8];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			return result;
		}
	}

	/** Set stream control (800 / 0x320): channel @0 (4), quality @4 (1), 3 reserved. */
	public static class SMsgAVIoctrlSetStreamCtrlReq {

		public static byte[] parseContent(int channel, byte quality) {
			byte[] result = new byte[8];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			// Bytes 5 to 7 stay zero.
			result[4] = quality;
			return result;
		}
	}

	/**
	 * Set user setting (4139 / 0x102B): streaming @0, duration @2, sound notification @4,
	 * temperature notification @6, each a short (bit 0x8000 = on), as in the 4138 report.
	 */
	public static class SMsgAVIoctrlSetUserSettingReq {

		public static byte[] parseContent(short enableStreaming, short duration, short soundNotification,
				short temperatureNotification) {
			byte[] result = new byte[8];
			System.arraycopy(Packet.shortToByteArray_Little(enableStreaming), 0, result, 0, 2);
			System.arraycopy(Packet.shortToByteArray_Little(duration), 0, result, 2, 2);
			System.arraycopy(Packet.shortToByteArray_Little(soundNotification), 0, result, 4, 2);
			System.arraycopy(Packet.shortToByteArray_Little(temperatureNotification), 0, result, 6, 2);
			return result;
		}
	}

	/**
	 * Firmware upgrade from a URL (4127 / 0x101F): option @0 (4), URL [256] @4, version [32] @260,
	 * each string NUL-terminated.
	 */
	public static class SMsgAVIoctrlFwUpgradeUrlReq {

		public static byte[] parseContent(int option, byte[] url, byte[] version) {
			// 292 = 4 (option) + 256 (URL) + 32 (version).
			byte[] result = new byte[292];
			System.arraycopy(Packet.intToByteArray_Little(option), 0, result, 0, 4);
			putField(result, 4, url, 256);
			putField(result, 260, version, 32);
			return result;
		}
	}

	/**
	 * Set Wi-Fi (834 / 0x342): SSID [32] @0, password [64] @32 (NUL-terminated), mode @96,
	 * encryption type @97.
	 */
	public static class SMsgAVIoctrlSetWifiReq {

		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] result = new byte[98];
			// The SSID does not go through putField. A 32-byte SSID fills the whole field with no
			// NUL, and a longer one is cut to 32 bytes.
			System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
			putField(result, 32, password, 64);
			result[96] = mode;
			result[97] = enctype;
			return result;
		}
	}

	/** Copies a string into a fixed field of size bytes, leaving room for its NUL. */
	private static void putField(byte[] dest, int offset, byte[] src, int size) {
		// size - 1 leaves the field's last byte at its zero from the new array, so the string
		// always ends with a NUL. A 40-byte src into a 32-byte field copies 31 bytes, and a
		// shorter src leaves the rest of the field zero. A null src throws.
		System.arraycopy(src, 0, dest, offset, Math.min(src.length, size - 1));
	}
}

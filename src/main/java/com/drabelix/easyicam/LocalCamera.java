package com.drabelix.easyicam;

/**
 * One camera found by the LAN search (AVAPIsWrapper.IOTC_Lan_Search), built from the fields of its
 * search reply in this order: MAC, IMEI, device id, IP address, encrypted UID, version, UID (with
 * its "@server" part) and password.
 */
public class LocalCamera {

	private String mMac;
	private String mImei;
	private String mDeviceId;
	private String mAddress;
	private String mEncryptedUid;
	private String mVersion;
	private String mBronciUid;
	private String mBronciPassword;

	public LocalCamera(String mac, String imei, String deviceId, String address, String encryptedUid, String version,
			String bronciUid, String bronciPassword) {
		// The constructor goes through update(), so a camera found again is refreshed the same way
		// it was built.
		update(mac, imei, deviceId, address, encryptedUid, version, bronciUid, bronciPassword);
	}

	public void update(String mac, String imei, String deviceId, String address, String encryptedUid, String version,
			String bronciUid, String bronciPassword) {
		mMac = mac;
		mImei = imei;
		mDeviceId = deviceId;
		mAddress = address;
		mEncryptedUid = encryptedUid;
		mVersion = version;
		mBronciUid = bronciUid;
		mBronciPassword = bronciPassword;
	}

	/** The device id field. */
	public String getUID() {
		// Unlike getBronciUID(), this returns the device id, not the UID with its "@server" part.
		return mDeviceId;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getBronciUID() {
		return mBronciUid;
	}

	public String getBronciPassword() {
		return mBronciPassword;
	}
}

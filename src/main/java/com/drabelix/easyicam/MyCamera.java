package com.drabelix.easyicam;

import com.drabelix.IOTC.Camera;
import com.drabelix.wrapper.AVAPIsWrapper;

/**
 * A saved camera's session as the screens use it: its UID (with "@server"), the UUID of its
 * DeviceInformation, name and password, and the firmware version it reported (817 reply, set by
 * MainActivity). The capability bits are those of the service type word of its 0x101 reply; a set
 * bit means the camera lacks the feature.
 */
public class MyCamera extends Camera {

	public int version;
	public int versionOnServer;
	public String modal = "";

	private String mUUID;
	private String mName;
	private String mUID;
	private String mPassword;

	public MyCamera(String uuid, String name, String uid, String password) {
		mUUID = uuid;
		mName = name;
		mUID = uid;
		mPassword = password;
	}

	public String getUUID() {
		return mUUID;
	}

	public String getUID() {
		return mUID;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Bit 512 (0x200) of the service type word; clear means the camera can flip video. avChannel
	 * is not read, so every channel gets the same answer.
	 */
	public boolean getVideoFlipSupported(int avChannel) {
		return (getServiceType() & 512) == 0;
	}

	/**
	 * Bit 1024 (0x400) clear means the camera has environment modes. avChannel is again unused.
	 */
	public boolean getEnvironmentModeSupported(int avChannel) {
		return (getServiceType() & 1024) == 0;
	}

	/**
	 * Asks the camera to push its events (flags: 0x02 sound, 0x04 temperature) to this phone's
	 * token for the given package.
	 */
	public int setPushNotification(String gcmToken, String packageName, int flags) {
		// mUID is passed as stored, still carrying its "@server" part.
		return AVAPIsWrapper.avSetPushNotification(mUID, gcmToken, packageName, flags);
	}
}

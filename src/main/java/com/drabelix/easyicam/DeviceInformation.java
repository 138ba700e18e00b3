package com.drabelix.easyicam;

/**
 * One saved camera as the screens show and edit it. UUID pairs it with its MyCamera in
 * MainActivity.CameraList for this run; Online is kept by MainActivity.
 */
public class DeviceInformation {

	public long DBID;
	/**
	 * A new random value each time the object is built, so it is never stored and differs on every
	 * run; DBID is the lasting key.
	 */
	public String UUID = java.util.UUID.randomUUID().toString();
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	/** 0x01 temperature display, 0x02 sound push, 0x04 temperature push. */
	public int EventNotification;
	public int ChannelIndex;
	public boolean Online = false;

	public DeviceInformation(long dbId, String nickName, String uid, String viewAccount, String viewPassword, int eventNotification, int channelIndex) {
		DBID = dbId;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		EventNotification = eventNotification;
		ChannelIndex = channelIndex;
	}
}

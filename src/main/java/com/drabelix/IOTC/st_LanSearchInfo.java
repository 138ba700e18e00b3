/*
 * Holds one LAN search result: the constructor sets the UID, IP and password, and the port stays 0
 * until it is assigned.
 */
package com.drabelix.IOTC;

public class st_LanSearchInfo {
	public String UID = null;
	public String IP = null;
	public String Password = null;
	public int port = 0;
	public st_LanSearchInfo(String uid, String ip, String password)
	{
		UID = uid;
		IP = ip;
		Password = password;
	}
}

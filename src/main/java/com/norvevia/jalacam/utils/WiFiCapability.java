/*
 * Classifies a Wi-Fi capabilities string into an authentication type and an encryption type by
 * substring search, and exposes both values.
 */
package com.norvevia.jalacam.utils;

public class WiFiCapability {

	public static final int AUTH_TYPE_NONE = 0;

	public static final int AUTH_TYPE_WEP = 1;

	public static final int AUTH_TYPE_WPA = 2;

	public static final int AUTH_TYPE_WPA2 = 3;

	public static final int ENC_TYPE_CCMP = 0;

	public static final int ENC_TYPE_TKIP = 1;

	private int authType;

	private int encType;

	public WiFiCapability(int authType, int encType) {
		this.authType = authType;
		this.encType = encType;
	}

	public boolean isNeedAuthorization() {
		return this.authType != WiFiCapability.AUTH_TYPE_NONE;
	}

	public int getAuthorizationType() {
		return this.authType;
	}

	public int getEncriptionType() {
		return this.encType;
	}

	/**
	 * Auth types are checked strongest first because any string with "WPA2" also contains "WPA".
	 * For example, "[WPA2-PSK-CCMP]" gives WPA2 and CCMP, while "[WPA-PSK-TKIP]" gives WPA and
	 * TKIP. Any string without "TKIP", including an open network, reports CCMP. A null argument
	 * throws NullPointerException.
	 */
	public static WiFiCapability parseWiFiCapabilities(String wifi_capabilities) {
		int authType;
		int encType;

		if (wifi_capabilities.contains("WPA2")) {
			authType = WiFiCapability.AUTH_TYPE_WPA2;

		} else if (wifi_capabilities.contains("WPA")) {
			authType = WiFiCapability.AUTH_TYPE_WPA;

		} else if (wifi_capabilities.contains("WEP")) {
			authType = WiFiCapability.AUTH_TYPE_WEP;

		} else {
			authType = WiFiCapability.AUTH_TYPE_NONE;
		}

		if (wifi_capabilities.contains("TKIP")) {
			encType = WiFiCapability.ENC_TYPE_TKIP;

		} else {
			encType = WiFiCapability.ENC_TYPE_CCMP;
		}

		return new WiFiCapability(authType, encType);
	}
}

package com.drabelix.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInformation {

	/**
	 * True when the phone's Wi-Fi is on the network ssid. Either side may be wrapped in quotes
	 * (WifiInfo.getSSID() reports a UTF-8 name in quotes); a null ssid never matches.
	 */
	public static boolean isConnectedToSpecificSsid(Context context, String ssid) {
		if (ssid == null) {
			return false;
		}
		// Uses the application context, so the lookup does not hold on to an Activity.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null || wifiInfo.getSSID() == null) {
			return false;
		}
		return stripQuotes(wifiInfo.getSSID()).equals(stripQuotes(ssid));
	}

	private static String stripQuotes(String ssid) {
		// Needs length 2 or more, so a lone quote is left as it is. Only one outer pair is
		// removed, e.g. "\"home\"" gives home.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}

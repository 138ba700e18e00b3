package com.drabelix.utility;

import android.content.Context;

import com.norvevia.common.AppUtils;

public class WiFiAdmin {
	private Context mContext;

	public WiFiAdmin(Context context) {
		// The context is kept for this object's lifetime.
		mContext = context;
	}

	/**
	 * The phone's Wi-Fi IPv4 address in dotted form, or "" when it has none.
	 */
	public String getWifiIPAdressString() {
		return AppUtils.getWiFiIpAddress(mContext);
	}
}

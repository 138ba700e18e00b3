package com.norvevia.jalacam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norvevia.common.NetworkController;

/**
 * IWiFiSetuper over NetworkController.WiFi, which does the scan, join and forget work. Its
 * callbacks go to the Listener given to startListening: onConnected becomes OnWiFiConnected with
 * (authType, encType), onConnectFail becomes OnWiFiConnectFailed. connect returns 0
 * (WIFI_OP_SUCCESS) when the join has started, or a negative NetworkController.WiFi code. A join
 * that fails is not tried again here: the setup's error screen offers the retry. The location
 * permission that scan results need has been asked by the network list before.
 */
public class WiFiSetuper implements IWiFiSetuper {
    private Activity mActivity;
    private Listener mListener;
    private NetworkController.WiFi mWiFi;

    public WiFiSetuper(Activity activity) {
        mActivity = activity;
        mWiFi = new NetworkController.WiFi(activity) {
            @Override
            public void onConnected(WifiInfo wi, int authType, int encType) {
                // Relies on startListening having set mListener first.
                mListener.OnWiFiConnected(wi, authType, encType);
            }

            @Override
            public void onConnectFail(int reason) {
                mListener.OnWiFiConnectFailed(reason);
            }

            @Override
            public void onDetectAuthType(ScanResult result, int authType) {
            }

            @Override
            public void onDetectAuthFail(int reason) {
            }
        };
    }

    @Override
    public boolean isHasRequestPermission() {
        // Below Android 6.0 permissions are granted at install, so it counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED : true;
    }

    /** Not used: a failed join is reported at once. */
    @Override
    public void setRetryTimeAndInterval(int retryTime, int retryInterval) {
    }

    /** Not used: connect asks for no permission. */
    @Override
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Not used: connect asks for no permission. */
    @Override
    public void setPermissionRequestCode(int requestCode) {
    }

    /**
     * The activity is the one given to the constructor.
     */
    @Override
    public void startListening(Activity activity, Listener listener) {
        mListener = listener;
        // Turns on the delivery of onConnected and onConnectFail.
        mWiFi.startListen();
    }

    @Override
    public void stopListening() {
        mWiFi.stopListen();
    }

    /**
     * openTime is passed as forceEnableWiFi: Wi-Fi is turned on when it is off.
     */
    @Override
    public int connect(@NonNull String ssid, @Nullable String signal, boolean openTime) {
        // Returns 0 when the join has started; the outcome arrives later through the Listener.
        return mWiFi.connect(ssid, signal, openTime);
    }

    @Override
    public int connect(@NonNull String ssid, boolean openTime) {
        return connect(ssid, null, openTime);
    }

    @Override
    public int connect(@NonNull String ssid) {
        // Without openTime, Wi-Fi that is off stays off.
        return connect(ssid, null, false);
    }

    @Override
    public int connect(@NonNull String ssid, @Nullable String signal) {
        return connect(ssid, signal, false);
    }

    /**
     * Forgets the saved network of this SSID. NetworkController.WiFi only erases while listening,
     * and callers erase after stopListening, so listening is turned on for the call if needed.
     */
    @Override
    public int eraser(@NonNull String ssid, boolean isRemoveAll) {
        // Remembered so the call leaves listening as it found it.
        boolean listening = mWiFi.isStartedListen();
        if (!listening) {
            mWiFi.startListen();
        }
        // saved networks keep their SSID in quotes
        int ret = mWiFi.eraser("\"" + ssid + "\"", false);
        if (!listening) {
            // Turned off again only when this call turned it on.
            mWiFi.stopListen();
        }
        return ret;
    }

    /**
     * Returns the broadcast address of the Wi-Fi network, or "" when there
     * is no DHCP address.
     */
    @Override
    public String getWiFiIpAddress() {
        WifiManager mgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = mgr.getDhcpInfo();
        // An ipAddress of 0 means no DHCP lease.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return "";
        }
        // DhcpInfo holds the first octet in the lowest byte
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        // >> copies the sign bit, but & 0xFF drops it, so a top byte of 255 still prints 255.
        return (broadcast & 0xFF) + "." + ((broadcast >> 8) & 0xFF) + "."
                + ((broadcast >> 16) & 0xFF) + "." + ((broadcast >> 24) & 0xFF);
    }

    @Override
    public boolean isWiFiEnable() {
        return mWiFi.isEnabled();
    }

    @Override
    public boolean isAndroid60() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

package com.norvevia.jalacam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norvevia.common.AppUtils;
import com.norvevia.common.NetworkController;

/**
 * IWiFiSetuper over NetworkController.WiFi, which does the scan, join and forget work. Its
 * callbacks go to the Listener given to startListening: onConnected becomes OnWiFiConnected with
 * (authType, encType), onConnectFail becomes OnWiFiConnectFailed once the retries are used up.
 * connect returns 0 (WIFI_OP_SUCCESS) when the join has started, or a negative
 * NetworkController.WiFi code.
 */
public class WiFiSetuper implements IWiFiSetuper {
    private static final String TAG = WiFiSetuper.class.getSimpleName();

    private static final int NO_PERMISSION = -1;

    private Activity mActivity;
    private Listener mListener;
    private NetworkController.WiFi mWiFi;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int mPermissionRequestCode = 0;
    private int mRetryTime = 0;
    private int mRetryInterval = 0;
    private int mRetryCount;

    /* the last connect request, repeated on retry or after the permission is granted */
    private String mSSID;
    private String mSignal;
    private boolean mOpenTime;

    public WiFiSetuper(Activity activity) {
        mActivity = activity;
        mWiFi = new NetworkController.WiFi(activity) {
            @Override
            public void onConnected(WifiInfo wi, int authType, int encType) {
                mListener.OnWiFiConnected(wi, authType, encType);
            }

            @Override
            public void onConnectFail(int reason) {
                if (mRetryCount < mRetryTime) {
                    mRetryCount++;
                    Log.w(TAG, "connect fail (" + reason + "), retry " + mRetryCount);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int ret = mWiFi.connect(mSSID, mSignal, mOpenTime);
                            if (ret < 0) {
                                mListener.OnWiFiConnectFailed(ret);
                            }
                        }
                    }, mRetryInterval);
                } else {
                    mListener.OnWiFiConnectFailed(reason);
                }
            }

            @Override
            public void onDetectAuthType(ScanResult result, int authType) {
            }

            @Override
            public void onDetectAuthFail(int reason) {
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (isStartedListen() && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    mListener.OnWiFiStateChange(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN));
                }
            }
        };
    }

    @Override
    public boolean isHasRequestPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED : true;
    }

    @Override
    public void setRetryTimeAndInterval(int retryTime, int retryInterval) {
        mRetryTime = retryTime;
        mRetryInterval = retryInterval;
    }

    /**
     * Answer to the location permission asked by connect: granted goes on with that connect,
     * denied reports OnNoPermission.
     */
    @Override
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == mPermissionRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int ret = mWiFi.connect(mSSID, mSignal, mOpenTime);
                if (ret < 0) {
                    mListener.OnWiFiConnectFailed(ret);
                }
            } else {
                mListener.OnNoPermission();
            }
        }
    }

    @Override
    public void setPermissionRequestCode(int requestCode) {
        mPermissionRequestCode = requestCode;
    }

    /**
     * The activity is the one given to the constructor.
     */
    @Override
    public void startListening(Activity activity, Listener listener) {
        mListener = listener;
        mWiFi.startListen();
    }

    @Override
    public void stopListening() {
        mHandler.removeCallbacksAndMessages(null);
        mWiFi.stopListen();
    }

    /**
     * openTime is passed as forceEnableWiFi: Wi-Fi is turned on when it is off. Scan results,
     * where the SSID is looked up, need the location permission from Android 6.0: without it the
     * permission is asked, 0 is returned, and the connect goes on in requestPermissionsResult.
     */
    @Override
    public int connect(@NonNull String ssid, @Nullable String signal, boolean openTime) {
        mSSID = ssid;
        mSignal = signal;
        mOpenTime = openTime;
        mRetryCount = 0;
        if (!isHasRequestPermission()) {
            AppUtils.checkPermission(mActivity, mPermissionRequestCode,
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION });
            return NetworkController.WiFi.WIFI_OP_SUCCESS;
        }
        return mWiFi.connect(ssid, signal, openTime);
    }

    @Override
    public int connect(@NonNull String ssid, boolean openTime) {
        return connect(ssid, null, openTime);
    }

    @Override
    public int connect(@NonNull String ssid) {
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
        boolean listening = mWiFi.isStartedListen();
        if (!listening) {
            mWiFi.startListen();
        }
        // saved networks keep their SSID in quotes
        int ret = mWiFi.eraser("\"" + ssid + "\"", false);
        if (!listening) {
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
        if (dhcp == null || dhcp.ipAddress == 0) {
            return "";
        }
        // DhcpInfo holds the first octet in the lowest byte
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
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

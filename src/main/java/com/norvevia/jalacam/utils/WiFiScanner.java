/*
 * Wraps the Android Wi-Fi service so an Activity can scan for nearby access points, filter them
 * and get the results through a Listener. startListening must run first: it stores the Activity,
 * fetches the Wi-Fi and connectivity services and registers the receiver, which nearly every other
 * method relies on. A scan started by startWiFiScan, or started automatically when Wi-Fi turns on,
 * ends in a scan-results broadcast. The receiver then checks location permission, and
 * checkScanResult keeps results whose frequency and SSID pass the configured limits and marks.
 * Kept SSIDs and their ScanResults are stored at the same index in two lists, so a position chosen
 * from the reported list also works with isSSIDNeedAuth.
 */
package com.norvevia.jalacam.utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi Scanner Helper
 *
 */

public class WiFiScanner implements IWiFiScanner {
    private static final boolean DEBUG = true;
    private static final String TAG = WiFiScanner.class.getSimpleName();

    /**
     * OnScanResult is handed the mSSIDList field itself, so its contents are cleared and refilled
     * by the next non-empty scan.
     */
    public interface Listener{
        void OnStartScan();
        void OnScanResult(ArrayList<String> result,String default_select);
        void OnScanFail();
        void OnWiFiStateChange(int state);
        void OnNoPermission();
    }

    /**
     * These values are this class's own numbering, mapped from the WifiManager states in the
     * receiver; they are not the platform's constants.
     */
    public interface WIFI_STATE{
        int WIFI_ENABLING       = 0;
        int WIFI_ENABLED        = 1;
        int WIFI_DISABLING      = 2;
        int WIFI_DISABLED       = 3;
    }

    private Activity mContext   = null;
    private Listener mListener  = null;

    private WifiManager mWiFiManager = null;
    private ConnectivityManager mConnectManager = null;

    /**
     * Defaults to 0 and must match the code the Activity passes back into
     * requestPermissionsResult.
     */
    private int mPermissionRequestCode = 0;
    private List<ScanResult> mScanResults = new ArrayList<>();
    /**
     * Together with mMinFrequency this forms an exclusive window in MHz: by default 2412 is kept,
     * while 2400, 2500 and 5180 are dropped.
     */
    private int mMaxFrequency = 2500;
    private int mMinFrequency = 2400;
    /**
     * Parallel to mScanResults: index i in both lists describes the same access point.
     */
    private ArrayList<String> mSSIDList = new ArrayList<>();
    /**
     * Holds the return value of startScan and is cleared when results arrive; a disable event
     * reports a scan failure only while it is true.
     */
    private boolean mIsScaning = false;

    /*  SSID 必須包含 / 不可包含的標記 */
    private String[] mFilterMarks;
    private String[] mExcludeMarks;


    /**
     * Must be called before any method that uses mContext, mWiFiManager or mListener, since they
     * stay null until then. The services come from the application context, but the receiver is
     * registered on the Activity itself.
     */
    public void startListening(Activity activity,Listener listener) {
        mContext    = activity;

        WifiManager wifiManager =(WifiManager)
                mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mWiFiManager = wifiManager;
        mConnectManager = (ConnectivityManager) mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        mListener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        mContext.registerReceiver(mWiFiScannerReceiver,filter);
    }

    /**
     * Pairs with startListening and unregisters from the same stored Activity.
     */
    public void stopListening() {
        mContext.unregisterReceiver(mWiFiScannerReceiver);
        return;
    }

    public void setPermissionRequestCode(int code) {
        if(DEBUG) Log.d(TAG,"setPermissionRequestCode ("+ code +")");
        mPermissionRequestCode = code;
        return;
    }

    /**
     * Both bounds are exclusive; for example, setFrequencyLimit(4900, 5900) keeps 5 GHz results
     * and drops 2.4 GHz ones.
     */
    public void setFrequencyLimit(int minFreq, int maxFreq) {
        if(DEBUG) Log.d(TAG,"setFrequencyLimit ("+ minFreq +" ~ "+ maxFreq +")");
        mMinFrequency = minFreq;
        mMaxFrequency = maxFreq;
        return;
    }

    public boolean isAndroid60() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /*  如已有 COARSE_LOCATION 權限，才可以讀取
        WiFi 掃描結果  */
    private boolean requestLocationPermission() {
        // Below API 23 the permission is granted at install, so results are read right away.
        // Otherwise it returns false after asking the user, and reading resumes in
        // requestPermissionsResult once the request is granted.
        if(DEBUG) Log.d(TAG,"requestLocationPermission()");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                mContext.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                        mPermissionRequestCode);
                return false;
            }
        }

        checkScanResult(mWiFiManager.getScanResults());
        return true;
    }

    /**
     * The Activity must forward its permission callback here. Only the first grant result is read
     * because only one permission is requested. A denial shows a toast and finishes the Activity.
     */
    public void requestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
        if(requestCode == mPermissionRequestCode) {
            if(grantResults.length > 0) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkScanResult(mWiFiManager.getScanResults());
                }
                else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(mContext,"WiFi Scan Permission Denied", Toast.LENGTH_SHORT).show();
                    mContext.finish();
                }
            }
        }
    }

    public boolean isWiFiEnable() {
        if(mWiFiManager == null)
            return false;
        else
            return mWiFiManager.isWifiEnabled();
    }

    /**
     * Always true below API 23, where runtime permissions do not apply.
     */
    public boolean isHasRequestPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED : true;
    }

    /**
     * Returns false with no callback when permission is missing. OnStartScan fires before
     * startScan is called, even if the platform then refuses the scan.
     */
    public boolean startWiFiScan() {
        if(!isHasRequestPermission())
            return false;

        mListener.OnStartScan();
        mIsScaning = mWiFiManager.startScan();
        return mIsScaning;
    }

    public void setWiFiEnable(boolean enable) {
        if(DEBUG) Log.d(TAG, "setWiFiEnable (" + enable + ")");
        mWiFiManager.setWifiEnabled(enable);
        return;
    }

    /*  SSID 必須包含其中一個標記 */
    public void setFilterMarks(String[] filters) {
        if(DEBUG) Log.d(TAG,"setFilterMarks ("+ filters +")");
        mFilterMarks = filters;
        return;
    }

    /*  SSID 包含其中一個標記即排除 */
    public void setExcludeMarks(String[] excludes) {
        if(DEBUG) Log.d(TAG,"setExcludeMarks ("+ excludes +")");
        mExcludeMarks = excludes;
        return;
    }

    public List<ScanResult> getScanResults() {
        return mScanResults;
    }

    /**
     * position indexes the filtered list, the same one the listener receives as mSSIDList, so it
     * must be below its size.
     */
    public boolean isSSIDNeedAuth(int position) {
        if(mScanResults == null)
            return false;
        if(mScanResults.size() == 0)
            return false;

        WiFiCapability capability = WiFiCapability.parseWiFiCapabilities(
                mScanResults.get(position).capabilities);

        return capability.isNeedAuthorization();
    }

    private void checkScanResult(List<ScanResult> results) {
        if(DEBUG) Log.d(TAG,"getScanResults ("+ results.size() +")");

        // An empty raw result leaves the previous lists untouched and reports failure.
        if(results.size() > 0) {
            mSSIDList.clear();
            mScanResults.clear();

            for (ScanResult result : results) {
                /*  过滤掉不在频率区间的 SSID   */
                if ((result.frequency < mMaxFrequency) &&
                        (result.frequency > mMinFrequency)) {
                    String ssid = result.SSID;

                    if(DEBUG) Log.d(TAG,"ssid ("+ ssid +")");

                    // Both tests must pass. For example, with filter {"CAM"} and exclude
                    // {"CAM-X"}, "CAM-01" is kept and "CAM-X1" is dropped.
                    if ((checkFilterMarks(ssid))
                            && (!checkExcludeMarks(ssid))) {
                        mSSIDList.add(ssid);
                        mScanResults.add(result);
                    }
                }
            }
            if(DEBUG) Log.d(TAG,"mSSIDList size is (" + mSSIDList.size() + ")");

            /*  get now connect wifi SSID   */
            WifiInfo connectInfo = mWiFiManager.getConnectionInfo();
            // The connection info's SSID is wrapped in quotes, so they are stripped to match the
            // form used by ScanResult.SSID.
            final String now = connectInfo.getSSID().replace("\"","");
            if(DEBUG) Log.d(TAG,"now WiFi SSID is ("+ now +")");

            /*  判斷 SSID 必須有找到 Config 裡面的 mark   */
            if(isFilterMarksEmpty()) {
                try {
                    // The callback is delayed by one second on the calling thread, then run on the
                    // UI thread through runOnUiThread.
                    Thread.sleep(1000);
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.OnScanResult(mSSIDList,now);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else if (!isFilterMarksEmpty() && (mSSIDList.size() > 0)) {
                try {
                    Thread.sleep(1000);
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.OnScanResult(mSSIDList,mSSIDList.get(0));
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Include marks are set but no SSID in the window matched them.
                mListener.OnScanFail();
            }
        }
        else {
            mListener.OnScanFail();
        }
    }

    /**
     * A null array means no filter, so every SSID passes, while a zero-length array rejects every
     * SSID. The match is a case-sensitive substring test.
     */
    private boolean checkFilterMarks(String ssid) {
        boolean result = false;

        if(mFilterMarks == null)
            return true;

        if(isFilterMarksEmpty())
            return false;

        for(int i=0; i<mFilterMarks.length; i++) {
            String filter = mFilterMarks[i];

            if(ssid.contains(filter)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean checkExcludeMarks(String ssid) {
        boolean result = false;

        // A null or zero-length exclude array excludes nothing.
        if(isExcludeMarksEmpty())
            return false;

        for(int i=0; i<mExcludeMarks.length; i++) {
            String exclude = mExcludeMarks[i];

            if(ssid.contains(exclude)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Treats null and a zero-length array alike; checkFilterMarks tests null separately because it
     * gives the two cases different results.
     */
    private boolean isFilterMarksEmpty() {
        boolean result = true;

        if(mFilterMarks != null) {
            if(mFilterMarks.length > 0)
                result = false;
        }

        if(DEBUG) Log.d(TAG,"isFilterMarksEmpty (" + result + ")");
        return result;
    }

    private boolean isExcludeMarksEmpty() {
        boolean result = true;

        if(mExcludeMarks != null) {
            if(mExcludeMarks.length > 0)
                result = false;
        }

        if(DEBUG) Log.d(TAG,"isExcludeMarksEmpty (" + result + ")");
        return result;
    }

    public boolean isWiFiConnected() {
        boolean result = false;

        // After checking that Wi-Fi is enabled, it reports whether the active network is
        // connected; the network's type is not checked.
        if(isWiFiEnable()) {
            NetworkInfo info = mConnectManager.getActiveNetworkInfo();
            if(info != null) {
                result = info.isConnected();
            }
        }

        return result;
    }

    /** The BroadcastReceiver that tracks WiFi state changes and scan results. */
    BroadcastReceiver mWiFiScannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(DEBUG) Log.d(TAG,"receive action ("+ action +")");

            if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // An unrecognised state defaults to WIFI_STATE_UNKNOWN, which the switch ignores.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                if(DEBUG) Log.d(TAG,"get wifi state = "+ state);

                switch(state) {
                    case WifiManager.WIFI_STATE_ENABLING: {
                        mListener.OnWiFiStateChange(WIFI_STATE.WIFI_ENABLING);
                    }
                    break;

                    case WifiManager.WIFI_STATE_ENABLED: {
                        mListener.OnWiFiStateChange(WIFI_STATE.WIFI_ENABLED);
                        // Turning Wi-Fi on starts a fresh scan automatically, so results follow
                        // without a call to startWiFiScan.
                        mListener.OnStartScan();
                        mIsScaning = mWiFiManager.startScan();
                    }
                    break;

                    case WifiManager.WIFI_STATE_DISABLING: {
                        mListener.OnWiFiStateChange(WIFI_STATE.WIFI_DISABLING);
                        // A failure is reported only if a scan was still waiting for results when
                        // Wi-Fi went down.
                        if(mIsScaning)
                            mListener.OnScanFail();
                    }
                    break;

                    case WifiManager.WIFI_STATE_DISABLED: {
                        mListener.OnWiFiStateChange(WIFI_STATE.WIFI_DISABLED);
                        if(mIsScaning)
                            mListener.OnScanFail();
                    }
                    break;
                }
            }
            else if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Cleared first so that turning Wi-Fi off after a finished scan does not report
                // that scan as failed.
                mIsScaning = false;

                // When permission is held, the results are read and filtered straight away.
                // Otherwise the user is asked, and the listener is told so it can react.
                if(!requestLocationPermission())
                    mListener.OnNoPermission();
            }
        }
    };
}

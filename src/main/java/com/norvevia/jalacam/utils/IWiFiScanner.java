package com.norvevia.jalacam.utils;

import android.app.Activity;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans nearby Wi-Fi, reports SSIDs through Listener and handles the runtime permission flow.
 */
public interface IWiFiScanner {
    public interface Listener {
        /**
         * Call back scan result
         * @param scanlist
         * @param connectedSSID
         */
        void OnScanResult(ArrayList<String> scanlist, String connectedSSID);

        /**
         * Call back scan fail event
         */
        void OnScanFail();

        /**
         * Call back WiFi state change event
         * @param wifiState <p><code>WifiManager.WIFI_STATE_ENABLED<code><p/>
         *                  <p><code>WifiManager.WIFI_STATE_DISABLED<code> <p/>
         */
        void OnWiFiStateChange(int wifiState);

        /**
         * Call back the event when permission was missed;
         */
        void OnNoPermission();
    }

    /**
     * Determine if your scanner needs to request permissions.
     * <p> This is useful only in Android 6.0+</p>
     * @return true if need and reject by user.
     * @see Build.VERSION_CODES#M
     */
    boolean isHasRequestPermission();

    /**
     * 當權限取得結果回傳時，請把結果傳入此函式來處理
     * @param requestCode 權限回傳來的requestCode
     * @param permissions 權限回傳來的permissions
     * @param grantResults 權限回傳來的結果
     */
    void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Request code used when asking for permissions; requestPermissionsResult should get results
     * carrying this code.
     */
    void setPermissionRequestCode(int requestCode);

    /**
     * Checks if the WiFi Setting is enable.
     *
     * @return <code>true</code> - WiFi Setting Enable <p>
     *         <code>false</code> - WiFi Setting Disable </p>
     */
    boolean isWiFiEnable();

    /**
     * Set the WiFi Setting Enable or Disable
     *
     * @param enable <code>true</code> - WiFi Setting Enable <p>
     *               <code>false</code> - WiFi Setting Disable </p>
     */
    void setWiFiEnable(boolean enable);

    /**
     * Get WiFi Connected State
     *
     * @return <code>true</code> - WiFi Connected <p>
     *         <code>false</code> - WiFi Disconnected </p>
     */
    boolean isWiFiConnected();

    /**
     * Checks if the APP is running on Android 6.0+.
     *
     * @return <code>true</code> - Android 6.0+ <p>
     *         <code>false</code> - Android 5.0 or earlier. </p>
     */
    boolean isAndroid60();

    /**
     * Set LISTENER "Mark" setting to filter.
     *
     * @param marks
     *            <p> Ex. SSID.toUpperCase().indexOf(marks) != -1 <p/>
     *            <p> marks = TKJ, IPCM </p> <p>"TKJ123" -> continue</p> <p>
     *            "ABCD" -> filter </p> <p>"IPCM456"-> continue</p>
     */
    void setFilterMarks(String[] marks);

    /**
     * Set LISTENER "Mark" setting to exclude.
     *
     * @param marks
     *            <p> Ex. SSID.toUpperCase().indexOf(marks) != -1 <p/>
     *            <p> marks = TKJ, IPCM </p> <p>"TKJ123" -> exclude</p> <p>
     *            "ABCD" -> continue </p> <p>"IPCM456"""-> exclude</p>
     */
    void setExcludeMarks(String[] marks);

    /**
     * Start Scanning WiFi event.
     * <p>The WiFi result return by Listener.</p>
     *
     * @return <code>true</code> - If WiFi Setting Enable <p>
     *         <code>false</code> - If WiFi Setting Disable </p>
     */
    boolean startWiFiScan();

    /**
     * Start Listening WiFi Event
     *
     * @param activity
     *            The activity that executes WiFi Scanner
     * @param listener
     */
    void startListening(Activity activity, WiFiScanner.Listener listener);

    /**
     * Stop Listening WiFi Event
     */
    void stopListening();

    /**
     * Get WiFi Listener scan results
     *
     * @return
     *         <p>
     *         <code>null</code> - scan results NULL <p>
     */
    List<ScanResult> getScanResults();

    /**
     * Limits scan results to a frequency range from mMinF to mMaxF.
     */
    void setFrequencyLimit(int mMinF, int mMaxF);

    /**
     * index refers to a position in the reported scan list.
     */
    boolean isSSIDNeedAuth(int index);
}

package com.norvevia.jalacam.utils;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Connects the device to a given Wi-Fi network and reports progress through Listener. For every
 * connect overload, negative returns are errors and positive returns are success cases.
 */
public interface IWiFiSetuper {
    public interface Listener {
        /**
         * Call back WiFi state change event
         * @param eventType <p><code>WifiManager.WIFI_STATE_ENABLED<code><p/>
         *                  <p><code>WifiManager.WIFI_STATE_DISABLED<code> <p/>
         */
        void OnWiFiStateChange(int eventType);

        /**
         * Call back Wi-Fi connected event
         * @param info <a>connected Wi-Fi information</a>
         * @param retry <a>the number of attempts due to Wi-Fi disconnected.</a>
         */
        void OnWiFiConnected(WifiInfo info, int retry, int networkid);

        /**
         * Call back Wi-Fi connected error event.
         */
        void OnWiFiConnectFailed(int status);

        /**
         * Call back the event when permission was missed;
         */
        void OnNoPermission();
    }

    /**
     * Determine if your setuper needs to request permissions.
     * <p> This is useful only in Android 6.0+</p>
     * @return true if need and reject by user.
     * @see Build.VERSION_CODES#M
     */
    boolean isHasRequestPermission();

    /**
     * Set retry connect times and time interval.
     *
     * @param retryTime The Number you want to retry connect times.
     * @param retryInterval The Time(ms) you want to retry connect then next.
     */
    void setRetryTimeAndInterval(int retryTime, int retryInterval);

    /**
     * 當權限取得結果回傳時，請把結果傳入此函式來處理
     *
     * @param requestCode  權限回傳來的requestCode
     * @param permissions  權限回傳來的permissions
     * @param grantResults 權限回傳來的結果
     */
    void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Request code used when asking for permissions; results carrying it go to
     * requestPermissionsResult.
     */
    void setPermissionRequestCode(int requestCode);

    /**
     * Start Listening WiFi Event
     *
     * @param activity The activity that executes WiFi Setuper
     * @param listener
     */
    void startListening(Activity activity, Listener listener);

    /**
     * Stop Listening WiFi Event
     */
    void stopListening();

    /**
     * Connect target Wi-Fi.
     * <p/>
     * <p><code>Note</code> If connect AP is OPEN, input signal and time out setting is useless.</p>
     * <p/>
     * <p><code>Caution</code> If connect AP is WPA, SecurityUtils will change to signal. </p>
     * <p/>
     *
     * @param ssid     If connect SSID
     * @param signal   The SecurityUtils signal
     * @return [<code>-1</code>] NO PERMISSION !!
     * [<code>-2</code>] The Network Name should NOT exceed 32 characters
     * [<code>-3</code>] Input SecurityUtils is too short
     * [<code>-4</code>] The SSID should NOT empty
     * [<code>-5</code>] WiFiManager is not initial.
     * [<code>-6</code>] No valid SecurityUtils type.
     * [<code>-7</code>] Network ID is not AVAILABLE !
     * [<code>-8</code>] Connect OPEN SSID is Failed.
     * [<code>-9</code>] Connect SSID is Failed after retry times.
     * [<code>1</code>] Connect OPEN SSID is Success. <p/>
     * [<code>2</code>] Connect SSID is Success. <p/>
     * [<code>3</code>] The Network Already Exist, Enable  Network Success   <p/>
     * [<code>4</code>] The Network Already Exist, Connected to the Network  <p/>
     */
    int connect(@NonNull String ssid, @Nullable String signal, boolean openTime);

    /**
     * Connect target Wi-Fi is OPEN.
     *
     * @param ssid     If connect SSID
     * @return [<code>-1</code>] NO PERMISSION !!
     * [<code>-2</code>] The Network Name should NOT exceed 32 characters
     * [<code>-3</code>] Input SecurityUtils is too short
     * [<code>-4</code>] The SSID should NOT empty
     * [<code>-5</code>] WiFiManager is not initial.
     * [<code>-6</code>] No valid SecurityUtils type.
     * [<code>-7</code>] Network ID is not AVAILABLE !
     * [<code>-8</code>] Connect OPEN SSID is Failed.
     * [<code>-9</code>] Connect SSID is Failed after retry times.
     * [<code>1</code>] Connect OPEN SSID is Success. <p/>
     * [<code>2</code>] Connect SSID is Success. <p/>
     * [<code>3</code>] The Network Already Exist, Enable  Network Success   <p/>
     * [<code>4</code>] The Network Already Exist, Connected to the Network  <p/>
     */
    int connect(@NonNull String ssid, boolean openTime);

    /**
     * Connect target Wi-Fi is locked or OPEN.
     *
     * @return [<code>-1</code>] NO PERMISSION !!
     * [<code>-2</code>] The Network Name should NOT exceed 32 characters
     * [<code>-3</code>] Input SecurityUtils is too short
     * [<code>-4</code>] The SSID should NOT empty
     * [<code>-5</code>] WiFiManager is not initial.
     * [<code>-6</code>] No valid SecurityUtils type.
     * [<code>-7</code>] Network ID is not AVAILABLE !
     * [<code>-8</code>] Connect OPEN SSID is Failed.
     * [<code>-9</code>] Connect SSID is Failed after retry times.
     * [<code>1</code>] Connect OPEN SSID is Success. <p/>
     * [<code>2</code>] Connect SSID is Success. <p/>
     * [<code>3</code>] The Network Already Exist, Enable  Network Success   <p/>
     * [<code>4</code>] The Network Already Exist, Connected to the Network  <p/>
     */
    int connect(@NonNull String ssid);

    /**
     * Connect target Wi-Fi is locked or OPEN.
     *
     * @param ssid     If connect SSID
     * @param signal The SecurityUtils signal
     * @return [<code>-1</code>] NO PERMISSION !!
     * [<code>-2</code>] The Network Name should NOT exceed 32 characters
     * [<code>-3</code>] Input SecurityUtils is too short
     * [<code>-4</code>] The SSID should NOT empty
     * [<code>-5</code>] WiFiManager is not initial.
     * [<code>-6</code>] No valid SecurityUtils type.
     * [<code>-7</code>] Network ID is not AVAILABLE !
     * [<code>-8</code>] Connect OPEN SSID is Failed.
     * [<code>-9</code>] Connect SSID is Failed after retry times.
     * [<code>1</code>] Connect OPEN SSID is Success. <p/>
     * [<code>2</code>] Connect SSID is Success. <p/>
     * [<code>3</code>] The Network Already Exist, Enable  Network Success   <p/>
     * [<code>4</code>] The Network Already Exist, Connected to the Network  <p/>
     */
    int connect(@NonNull String ssid, @Nullable String signal);

    /**
     * remove target Wi-Fi's AP Network ID.
     * <p/>
     * <p><code>Caution</code> [CAN NOT REMOVE CURRENT CONNECTION]</p>
     *
     * @param ssid
     * @param isRemoveAll
     * @return [ -1] NO PERMISSION !!
     * [ -5] WiFiManager is not initial.
     * [ -10] can not remove current connection.
     * [ 1] Set SSID NetworkId = -1 and remove Success.
     * [ 2] Remove Success.
     */
    int eraser(@NonNull String ssid, boolean isRemoveAll);

    /**
     * Get Wi-Fi IP Address
     *
     * @return If Wi-Fi Enable, return Wi-Fi Type IP Address or WiFi setuper is NULL return Not Connected
     */
    String getWiFiIpAddress();

    /**
     * Checks if the WiFi Setting is enable.
     *
     * @return <code>true</code> - WiFi Setting Enable <p>
     * <code>false</code> - WiFi Setting Disable </p>
     */
    boolean isWiFiEnable();

    /**
     * Checks if the APP is running on Android 6.0+.
     *
     * @return <code>true</code> - Android 6.0+ <p>
     * <code>false</code> - Android 5.0 or earlier. </p>
     */
    boolean isAndroid60();
}

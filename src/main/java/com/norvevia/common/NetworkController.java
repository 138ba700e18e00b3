/*
 * Wraps the Android WifiManager in an abstract broadcast receiver that turns Wi-Fi connection and
 * auth-type detection into asynchronous, scan-driven requests whose outcomes reach four abstract
 * callbacks. Callers must call startListen first, because every request returns
 * WIFI_NOT_START_LISTEN until the receiver is registered. connect and detectAuthType only store a
 * target SSID, set a pending flag and start a scan. When scan results arrive, onReceive reads the
 * target's capabilities string to choose an auth and cipher type. For a connect it builds a
 * WifiConfiguration for a worker Runnable, and a later matching network-state broadcast triggers
 * onConnected.
 */
package com.norvevia.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public final class NetworkController {
    public static abstract class WiFi extends BroadcastReceiver {
        /**
         * The negative values are failure results returned by the request methods or passed to the
         * fail callbacks; WIFI_OP_SUCCESS only means the request was started, not that it
         * completed.
         */
        public static final int WIFI_OP_BUSY = -1;
        public static final int WIFI_NOT_ENALBED = -2;
        public static final int WIFI_SCAN_FAIL = -3;
        public static final int WIFI_NOT_START_LISTEN = -4;
        public static final int REASON_INNER_OP_FAIL = -5;
        public static final int REASON_SSID_NOT_FOUND = -6;
        public static final int WIFI_OP_SUCCESS = 0;
        /**
         * ENC_TYPE and AUTH_TYPE values reuse the same small numbers as the result codes but form
         * a separate set, reported only through onConnected and onDetectAuthType.
         */
        public static final int ENC_TYPE_CCMP = 0;
        public static final int ENC_TYPE_TKIP = 1;
        public static final int AUTH_TYPE_NONE = 0;
        public static final int AUTH_TYPE_WEP  = 1;
        public static final int AUTH_TYPE_WPA  = 2;
        public static final int AUTH_TYPE_WPA2 = 3;

        private static final String TAG = NetworkController.class.getSimpleName() + "." + WiFi.class.getSimpleName();

        private Context mContext;

        /**
         * True while a connect request waits for scan results; cleared when those results are
         * handled, when startScan fails, when the connection is seen, or when the worker task
         * fails.
         */
        private boolean mDoScanToConnect;
        private String  mTargetSSID;
        /**
         * Key text given to connect, stored as an empty string when null, later used quoted as the
         * WEP key or WPA pre-shared key.
         */
        private String  mAuthority;
        /**
         * Set by the worker task as it begins, so that only network-state broadcasts arriving
         * after that point can complete a connect.
         */
        private boolean mDoConnect;
        /**
         * Auth and cipher types taken from the matching scan result, held so onConnected can
         * report them when the connection broadcast arrives.
         */
        private int     mTargetAuthType;
        private int     mTargetEncType;

        private boolean mDoScanToDetectAuth;
        private String  mDetectSSID;

        /**
         * True between startListen and stopListen; the request methods refuse to run and onReceive
         * ignores broadcasts while it is false.
         */
        private boolean mStartedListen;

        /**
         * onConnected, the SSID-not-found onConnectFail and both detect callbacks are called from
         * onReceive while it holds this receiver's lock; onConnectFail with REASON_INNER_OP_FAIL
         * is posted from the worker thread to the Activity's UI thread.
         */
        public abstract void onConnected(WifiInfo wi, int authType, int encType);
        public abstract void onConnectFail(final int reason);
        public abstract void onDetectAuthType(ScanResult result, int authType);
        public abstract void onDetectAuthFail(int reason);

        /**
         * Adds the config as given, with a quoted SSID. If the manager returns -1, it strips every
         * double quote from config.SSID, which changes the caller's object, and retries once. For
         * example "\"Home\"" becomes "Home". It returns -1 only if both attempts fail.
         */
        private int addNetwork(final WifiManager mgr, final WifiConfiguration config) {
            Log.d(TAG, "addNetwork SSID=" + config.SSID);
            int netId = mgr.addNetwork(config);
            if  (netId == -1) {
                config.SSID = config.SSID.replaceAll("\"", "");
                Log.d(TAG, "addNetwork retry SSID=" + config.SSID);
                netId = mgr.addNetwork(config);
            }
            return netId;
        }

        public WiFi(Context ctx) {
            mContext = ctx;
        }

        /**
         * Wraps s in double quotes, e.g. Home becomes "Home", the form used here for config.SSID,
         * preSharedKey and wepKeys.
         */
        private String quotes(String s) {
            return new StringBuilder().append("\"").append(s).append("\"").toString();
        }

        public synchronized boolean isStartedListen() {
            return mStartedListen;
        }

        /**
         * Only WIFI_STATE_ENABLED counts; the enabling, disabling and unknown states all return
         * false.
         */
        public synchronized boolean isEnabled() {
            final WifiManager mgr = (WifiManager)
                    mContext.getSystemService(Context.WIFI_SERVICE);
            return mgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        }

        /**
         * Returns the manager's answer to the request; the radio's state changes later, and that
         * change arrives as a WIFI_STATE_CHANGED broadcast.
         */
        public synchronized boolean setEnabled(boolean b) {
            final WifiManager mgr = (WifiManager)
                    mContext.getSystemService(Context.WIFI_SERVICE);
            return mgr.setWifiEnabled(b);
        }

        /**
         * The busy check covers only detection, so a detect and a connect can be pending together.
         * In that case onReceive serves the connect on the next scan broadcast and leaves the
         * detection for a later one.
         */
        public synchronized int detectAuthType(@NonNull String ssid, boolean forceEnableWiFi) {
            if  (mStartedListen == false) {
                Log.e(TAG, "not start listen");
                return WIFI_NOT_START_LISTEN;
            }
            if  (mDoScanToDetectAuth) {
                Log.e(TAG, "already connecting, wait response");
                return WIFI_OP_BUSY;
            }

            final WifiManager mgr = (WifiManager)
                    mContext.getSystemService(Context.WIFI_SERVICE);
            if  (mgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                // When WiFi is forced on, the scan below is started as soon as the enable request
                // is accepted, without waiting for the enabled state.
                if (forceEnableWiFi) {
                    boolean bFlag = mgr.setWifiEnabled(true);
                    if (bFlag == false) {
                        Log.w(TAG, "enable WiFi fail");
                        return WIFI_NOT_ENALBED;
                    }
                    Log.i(TAG, "force enable WiFi");
                } else {
                    Log.w(TAG, "WiFi is not enalbed");
                    return WIFI_NOT_ENALBED;
                }
            }

            // The flag and SSID are recorded before the scan starts and the flag is reset if
            // startScan fails, so the next call is not reported as busy.
            mDoScanToDetectAuth = true;
            mDetectSSID = ssid;

            if (mgr.startScan()) {
                Log.i(TAG, "detect SSID: " + ssid);
                return WIFI_OP_SUCCESS;
            } else {
                Log.e(TAG, "start scan WiFi fail");
                mDoScanToDetectAuth = false;
                return WIFI_SCAN_FAIL;
            }
        }

        /**
         * Delegates with no key and without forcing WiFi on, which suits open networks.
         */
        public synchronized int connect(@NonNull String ssid) {
            return connect(ssid, null, false);
        }

        public synchronized int connect(@NonNull String ssid, boolean forceEnableWiFi) {
            return connect(ssid, null, forceEnableWiFi);
        }

        public synchronized int connect(@NonNull String ssid, @Nullable String authority) {
            return connect(ssid, authority, false);
        }

        /**
         * Same guard and enable sequence as detectAuthType, but it tracks its own pending flag.
         */
        public synchronized int connect(@NonNull String ssid, @Nullable String authority, boolean forceEnableWiFi) {
            if  (mStartedListen == false) {
                Log.e(TAG, "not start listen");
                return WIFI_NOT_START_LISTEN;
            }
            if  (mDoScanToConnect) {
                Log.e(TAG, "already connecting, wait response");
                return WIFI_OP_BUSY;
            }

            final WifiManager mgr = (WifiManager)
                    mContext.getSystemService(Context.WIFI_SERVICE);
            if  (mgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                if (forceEnableWiFi) {
                    boolean bFlag = mgr.setWifiEnabled(true);
                    if (bFlag == false) {
                        Log.w(TAG, "enable WiFi fail");
                        return WIFI_NOT_ENALBED;
                    }
                    Log.i(TAG, "force enable WiFi");
                } else {
                    Log.w(TAG, "WiFi is not enalbed");
                    return WIFI_NOT_ENALBED;
                }
            }

            mDoScanToConnect = true;
            mTargetSSID = ssid;
            // A null key is stored as an empty string so that quotes(mAuthority) gives two quote
            // marks rather than the word null in quotes; the key is only read for WEP and WPA
            // networks.
            if  (authority == null)
                    mAuthority  = "";
            else    mAuthority  = authority;

            if (mgr.startScan()) {
                Log.i(TAG, "connect SSID: " + ssid);
                return WIFI_OP_SUCCESS;
            } else {
                Log.e(TAG, "start scan WiFi fail");
                mDoScanToConnect = false;
                return WIFI_SCAN_FAIL;
            }
        }

        /**
         * Forgets every saved network whose SSID equals ssid, quoted or not, then asks the manager to
         * reconnect. It returns WIFI_OP_SUCCESS even when some steps only log a warning.
         */
        public synchronized int eraser(@NonNull String ssid, boolean forceEnableWiFi) {
            if  (mStartedListen == false) {
                Log.e(TAG, "not start listen");
                return WIFI_NOT_START_LISTEN;
            }

            WifiManager mgr = (WifiManager)
                    mContext.getSystemService(Context.WIFI_SERVICE);
            if  (mgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                if (forceEnableWiFi) {
                    boolean bFlag = mgr.setWifiEnabled(true);
                    if (bFlag == false) {
                        Log.w(TAG, "enable WiFi fail");
                        return WIFI_NOT_ENALBED;
                    }
                    Log.i(TAG, "force enable WiFi");
                } else {
                    Log.w(TAG, "WiFi is not enabled");
                    return WIFI_NOT_ENALBED;
                }
            }

            // A null list of saved networks is reported with the same code as disabled WiFi.
            List<WifiConfiguration> configs = mgr.getConfiguredNetworks();
            if  (configs == null) {
                Log.w(TAG, "configured networks not available");
                return WIFI_NOT_ENALBED;
            }
            for (Iterator i = configs.iterator(); i.hasNext(); ) {
                WifiConfiguration config = (WifiConfiguration)i.next();
                int     netId   = config.networkId;
                String  _ssid   = config.SSID;

                // Each saved network is first enabled with enableNetwork(id, false), which leaves
                // the other networks enabled. Only when the manager accepts this is its SSID
                // compared, so networks it refuses are kept.
                boolean bFlag = mgr.enableNetwork(netId, false);
                if  (bFlag) {
                    // Matches both stored forms: ssid Home matches a saved SSID of Home or "Home".
                    if  (_ssid.equals(ssid) || _ssid.equals(quotes(ssid))) {
                        // Each match gets its own disconnect, remove and reconnect, in that order;
                        // a failing step is only logged and the next step still runs.
                        bFlag = mgr.disconnect();
                        if  (bFlag == false)
                                Log.w(TAG, "disconnect WiFi fail");
                        bFlag = mgr.removeNetwork(netId);
                        if  (bFlag == false)
                                Log.w(TAG, "remove WiFi network fail");
                        bFlag = mgr.reconnect();
                        if  (bFlag == false)
                                Log.w(TAG, "reconnect WiFi fail");
                    }
                } else {
                    Log.w(TAG, "enable network false fail, networkId = " + netId);
                }
            }
            return WIFI_OP_SUCCESS;
        }

        /**
         * Registers for Wi-Fi state, scan-result and network-state actions on mContext; a second
         * call only logs, so the receiver is never registered twice.
         */
        public synchronized void startListen() {
            if  (mStartedListen == false) {
                IntentFilter fltr = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                fltr.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                fltr.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                mContext.registerReceiver(this, fltr);
                mStartedListen = true;
            } else {
                Log.e(TAG, "already start listen");
            }
        }

        /**
         * Only unregisters and clears mStartedListen; the pending request flags keep their values.
         */
        public synchronized void stopListen() {
            if  (mStartedListen) {
                mContext.unregisterReceiver(this);
                mStartedListen = false;
            } else
                    Log.e(TAG, "already stop listen");
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // A broadcast already queued when stopListen ran can still arrive here, and this check
            // drops it.
            if  (mStartedListen == false) {
                Log.w(TAG, "not start listen, ignore the receive action");
                return;
            }

            final String action = intent.getAction();
            Log.e(TAG, "[DEBUG]" + " on receive action=" + action);

            // Scan results serve a pending connect first; detection is handled only on a scan
            // broadcast where no connect is pending.
            if  (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.e(TAG, "[DEBUG]" + " scan results available"
                        + ", do scan to connect=" + mDoScanToConnect
                        + " do scan detect auth=" + mDoScanToDetectAuth);
                if  (mDoScanToConnect) {
                    final WifiManager mgr = (WifiManager)
                            mContext.getSystemService(Context.WIFI_SERVICE);

                    // Defaults used when the target is absent; they are reported only after a
                    // match has overwritten them.
                    int     authType= AUTH_TYPE_NONE;
                    int     encType = ENC_TYPE_CCMP;
                    boolean found   = false;
                    List<ScanResult> results = mgr.getScanResults();
                    for (Iterator i = results.iterator(); i.hasNext(); ) {
                        ScanResult result = (ScanResult)i.next();
                        // Compares against the raw, unquoted ScanResult.SSID, and the first
                        // matching entry wins.
                        if  (result.SSID.equals(mTargetSSID)) {
                            Log.e(TAG, "[DEBUG]" + " result.SSID = " + result.SSID +
                                    ", mTargetSSID = " + mTargetSSID);
                            String capabilities = result.capabilities;
                            Log.e(TAG, "[DEBUG]" + " capabilities = " + capabilities);
                            // WPA2 must be tested before WPA, because any string containing WPA2
                            // also contains WPA; e.g. "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" gives
                            // AUTH_TYPE_WPA2.
                            if      (capabilities.contains("WPA2")) authType = AUTH_TYPE_WPA2;
                            else if (capabilities.contains("WPA" )) authType = AUTH_TYPE_WPA;
                            else if (capabilities.contains("WEP" )) authType = AUTH_TYPE_WEP;
                            else                                    authType = AUTH_TYPE_NONE;
                            mTargetAuthType = authType;
                            // Any TKIP mention selects TKIP, so "[WPA2-PSK-CCMP+TKIP]" gives
                            // ENC_TYPE_TKIP; everything else, including open networks, reports
                            // CCMP.
                            if      (capabilities.contains("TKIP")) encType = ENC_TYPE_TKIP;
                            else                                    encType = ENC_TYPE_CCMP;
                            mTargetEncType = encType;
                            found = true;
                            break;
                        }
                    }
                    if  (found) {
                        WifiConfiguration config = new WifiConfiguration();
                        config.SSID = quotes(mTargetSSID);

                        Log.e(TAG, "config.SSID = " + config.SSID);
                        // WEP puts the quoted key in slot 0 with key management NONE and the WEP40
                        // group cipher. WPA and WPA2 set only the quoted pre-shared key. An open
                        // network sets key management NONE alone.
                        if (authType == AUTH_TYPE_WEP) {
                            config.wepKeys[0] = quotes(mAuthority);
                            config.wepTxKeyIndex = 0;
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        } else if (authType == AUTH_TYPE_WPA ||
                                   authType == AUTH_TYPE_WPA2) {
                            config.preSharedKey = quotes(mAuthority);
                        } else {
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        }

                        // The flag is cleared before the task starts, so later scan broadcasts
                        // cannot start another task for the same request.
                        mDoScanToConnect = false;
                        Context ctx = mContext;
                        // The task needs an Activity to post its failure callback to the UI
                        // thread. For any other Context only an error is logged, and no callback
                        // follows.
                        if (ctx instanceof Activity) {
                            Activity act = (Activity)ctx;
                            Log.e(TAG, "[DEBUG]" + " start NetworkControlTask once");
                            Thread t = new Thread(new NetworkControlTask(act, mgr, config));
                            t.start();
                        } else {
                            Log.e(TAG, "occur error, not get 'Activity' class");
                        }
                    } else {
                        // The connect flag is cleared on every handled scan, so later scan
                        // broadcasts do not start the task again.
                        mDoScanToConnect = false;
                        Log.w(TAG, "target SSID is not found");
                        if (mStartedListen) onConnectFail(REASON_SSID_NOT_FOUND);
                    }
                } else if  (mDoScanToDetectAuth) {
                    final WifiManager mgr = (WifiManager)
                            mContext.getSystemService(Context.WIFI_SERVICE);

                    // Cleared at once, so each detect request consumes exactly one scan broadcast,
                    // whether or not the SSID is found.
                    mDoScanToDetectAuth = false;
                    boolean found = false;
                    List<ScanResult> results = mgr.getScanResults();
                    for (Iterator i = results.iterator(); i.hasNext(); ) {
                        ScanResult result = (ScanResult)i.next();
                        if  (result.SSID.equals(mDetectSSID)) {
                            String capabilities = result.capabilities;
                            int authType;
                            if      (capabilities.contains("WPA2")) authType = AUTH_TYPE_WPA2;
                            else if (capabilities.contains("WPA" )) authType = AUTH_TYPE_WPA;
                            else if (capabilities.contains("WEP" )) authType = AUTH_TYPE_WEP;
                            else                                    authType = AUTH_TYPE_NONE;
                            // Detection reports only the auth type; the cipher is not derived
                            // here.
                            onDetectAuthType(result, authType);
                            found = true;
                            break;
                        }
                    }
                    if (found == false) {
                        onDetectAuthFail(REASON_SSID_NOT_FOUND);
                    }
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // nothing to do
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Completes a connect only when the worker has set mDoConnect and the broadcast
                // reports a connected network of type WIFI.
                final NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                final int netType = netInfo.getType();
                final boolean connected = netInfo.isConnected();

                if  (mDoConnect && connected && netType == ConnectivityManager.TYPE_WIFI) {
                    if  (mStartedListen == false) {
                        Log.w(TAG, "not start listen, ignore the receive action");
                        return;
                    }

                    final WifiInfo wi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    final String ssid = wi.getSSID();

                    // the reported SSID may or may not be wrapped in quotes, so accept both
                    if  (ssid.equals(mTargetSSID) || ssid.equals(quotes(mTargetSSID))) {
                        Log.i(TAG, "WiFi connected, SSID: " + ssid + ", authMode = " + mTargetAuthType);
                        if  (mStartedListen) onConnected(wi, mTargetAuthType, mTargetEncType);

                        // Clearing mDoConnect makes later connected broadcasts for the same
                        // network produce no further onConnected.
                        mDoConnect = false;
                        mDoScanToConnect = false;
                    }
                }
            }
        }

        /**
         * Runs the manager calls on a new thread: add the network, disconnect, enable it with the
         * others disabled, then reconnect. Each step runs only if the one before it succeeded.
         * Success produces no callback here, because completion is reported by the network-state
         * broadcast.
         */
        private class NetworkControlTask implements Runnable {
            private Activity        activity;
            private WifiManager     mgr;
            private WifiConfiguration config;

            public NetworkControlTask(Activity a, WifiManager m, WifiConfiguration c) {
                activity= a;
                mgr     = m;
                config  = c;
            }

            @Override
            public void run() {
                // Set first so that the connected broadcast caused by the steps below is
                // recognised in onReceive.
                mDoConnect = true;

                boolean bFlag = false;
                int     netId = addNetwork(mgr, config);
                if  (netId == -1) {
                    Log.w(TAG, "add WiFi config fail");
                } else if (mgr.disconnect() == false) {
                    Log.w(TAG, "disconnect WiFi fail");
                } else {
                    Log.e(TAG, "[DEBUG]" + " enable network netId = " + netId);
                    bFlag = mgr.enableNetwork(netId, true);
                    if  (bFlag == false) {
                        Log.w(TAG, "enable WiFi network fail");
                    } else {
                        Log.e(TAG, "[DEBUG]" + " enable network end, and reconnect");
                        bFlag = mgr.reconnect();
                        if (bFlag) {
                            Log.e(TAG, "[DEBUG]" + " reconnect end");
                            Log.i(TAG, "operation WiFi network success");
                        } else {
                            Log.w(TAG, "reconnect WiFi fail");
                        }
                    }
                }

                // bFlag is false after any failed step. The added network is then removed, using
                // -1 when the add itself failed, and the failure is posted to the UI thread only
                // if still listening.
                if  (bFlag == false) {
                    mDoConnect       = false;
                    mDoScanToConnect = false;

                    bFlag = mgr.removeNetwork(netId);
                    if  (bFlag == false) {
                        Log.w(TAG, "remove WiFi network fail");
                    }
                    if  (mStartedListen) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onConnectFail(REASON_INNER_OP_FAIL);
                            }
                        });
                    }
                }
            }
        }
    }
}

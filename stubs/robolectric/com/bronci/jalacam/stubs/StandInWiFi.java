package com.bronci.jalacam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi surroundings, as a shadow of {@link WifiManager} over
 * Robolectric's own: Wi-Fi is on and joined to no network. A scan finds the hotspot of each
 * {@link StandInCamera} online as the app starts ("JalaCam-" and its id before '@', WPA2, its key
 * the camera's password) and the home network {@link #HOME_SSID} (WPA2, key {@link #HOME_KEY}). The app joins
 * a network of the scan with its key: the phone is then on it, at 127.0.0.1 with the broadcast
 * address 127.0.0.1, and the broadcast that says so goes out; with a wrong key nothing happens, as
 * on a phone. On a camera's hotspot, that camera's Smart-EZ setup ({@link StandInSmartEZ})
 * listens until the phone leaves. The state is one for all the app's WifiManagers, as the phone
 * has one Wi-Fi.
 */
@Implements(WifiManager.class)
public class StandInWiFi extends ShadowWifiManager {

    public static final String HOME_SSID = "HomeNet";
    public static final String HOME_KEY = "home2468";
    private static final String WPA2 = "[WPA2-PSK-CCMP][ESS]";

    private static List<ScanResult> sScan = new ArrayList<>();
    private static List<String> sKeys = new ArrayList<>();
    private static WifiInfo sJoined;
    private static DhcpInfo sDhcp = new DhcpInfo();
    private static StandInSmartEZ sCamera;

    /** The surroundings as the phone finds them when the app starts (from StartApp.newProcess). */
    public static synchronized void install() {
        StandInLAN.start();
        leave();
        sScan = new ArrayList<>();
        sKeys = new ArrayList<>();
        for (StandInCamera camera : StandInCamera.all()) {
            if (camera.online) {
                add(hotspot(camera), camera.password, 2437);
            }
        }
        add(HOME_SSID, HOME_KEY, 2412);
        // sticky, as the system keeps it: a receiver learns the Wi-Fi state when it registers
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    }

    /** Leaves the network; the cameras forget their setup (after each test, through {@link StandIns}). */
    public static synchronized void reset() {
        leave();
        StandInSmartEZ.homeSsid.clear();
    }

    private static void leave() {
        if (sCamera != null) {
            sCamera.stop();
            sCamera = null;
        }
        sJoined = null;
        sDhcp = new DhcpInfo();
    }

    /** The SSID of the network the phone is on, or null. */
    static synchronized String joined() {
        return sJoined == null ? null : sJoined.getSSID().replace("\"", "");
    }

    /** The SSID of a camera's hotspot. */
    public static String hotspot(StandInCamera camera) {
        return "JalaCam-" + camera.peerId.substring(0, camera.peerId.indexOf('@'));
    }

    /** Whether the network is in the surroundings and the key opens it. */
    static synchronized boolean opens(String ssid, String key) {
        for (int i = 0; i < sScan.size(); i++) {
            if (sScan.get(i).SSID.equals(ssid)) {
                return sKeys.get(i).equals(key);
            }
        }
        return false;
    }

    private static void add(String ssid, String key, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = WPA2;
        result.frequency = frequency;
        sScan.add(result);
        sKeys.add(key);
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        synchronized (StandInWiFi.class) {
            return new ArrayList<>(sScan);
        }
    }

    @Implementation
    @Override
    protected WifiInfo getConnectionInfo() {
        synchronized (StandInWiFi.class) {
            return sJoined != null ? sJoined : ShadowWifiInfo.newInstance();
        }
    }

    @Implementation
    @Override
    protected DhcpInfo getDhcpInfo() {
        synchronized (StandInWiFi.class) {
            return sDhcp;
        }
    }

    @Implementation
    protected boolean disconnect() {
        synchronized (StandInWiFi.class) {
            leave();
        }
        return true;
    }

    /** Joins the network last enabled, when its key opens it. */
    @Implementation
    @Override
    protected boolean reconnect() {
        Pair<Integer, Boolean> last = getLastEnabledNetwork();
        WifiConfiguration config = last == null ? null : getWifiConfiguration(last.first);
        if (config == null) {
            return false;
        }
        String ssid = config.SSID.replace("\"", "");
        String key = config.preSharedKey == null ? "" : config.preSharedKey.replace("\"", "");
        Intent joined;
        synchronized (StandInWiFi.class) {
            if (!opens(ssid, key)) {
                // A refused key still returns true and sends no broadcast, as a phone accepts the
                // request and then fails to join.
                return true;
            }
            leave();
            sJoined = ShadowWifiInfo.newInstance();
            shadowOf(sJoined).setSSID(ssid);
            // 127.0.0.1 alone on its network: DhcpInfo holds the first octet in the lowest byte
            sDhcp = new DhcpInfo();
            sDhcp.ipAddress = 0x0100007F;
            sDhcp.netmask = 0xFFFFFFFF;
            for (StandInCamera camera : StandInCamera.all()) {
                if (hotspot(camera).equals(ssid)) {
                    sCamera = new StandInSmartEZ(camera, ssid);
                }
            }
            joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, sJoined);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(joined);
        return true;
    }
}

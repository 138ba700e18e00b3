package com.drabelix.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.StandInCamera;
import com.bronci.jalacam.stubs.StandInSmartEZ;
import com.bronci.jalacam.stubs.StandInWiFi;
import com.drabelix.easyicam.DatabaseManager;
import com.drabelix.easyicam.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewSetupCameraTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";
    private static final String HOTSPOT = "JalaCam-JC1001ABCDEFGHJKLMNP";

    /** Waits until the screen in front shows the text, as its user does. */
    private static void waitFor(String text) throws Exception {
        // At most 100 waits of 100 ms, about 10 s, before the assertion fails.
        for (int i = 0; i < 100 && !StartApp.shows(text); i++) {
            StartApp.settle(100);
        }
        assertTrue(text, StartApp.shows(text));
    }

    /**
     * From the camera list (Front door not saved): Add camera, connect to router, the power-on
     * steps, then the user joins the camera's hotspot in the phone's Wi-Fi settings.
     */
    private static void toTheHotspot() throws Exception {
        StartApp.newProcess();
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Front door is not saved, so the new camera is added third, after Garden and Garage.
        db.addDevice("Garden", "JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "", "", "admin", "garden22", 1, 0);
        db.addDevice("Garage", "JC1003ABCDEFGHJKLMNP@reg.jalacam.lo", "", "", "admin", "12345678", 1, 0);
        StartApp.launch("splash");
        StartApp.follow(10000);
        for (String step : new String[] {"Add camera", "btnConnectToRouter", "imgBtnNext", "imgBtnNext", "btnNext2"}) {
            StartApp.user(step);
        }
        assertTrue(StartApp.top() instanceof ICVWizardGotoWifiActivity);
        StartApp.user("wifi:" + HOTSPOT + "=12345678");
        assertTrue(StartApp.top() instanceof NewSetupCameraActivity);
    }

    /** Picks the camera's hotspot from the two found and gives the home Wi-Fi and the key. */
    private static void setUp(String homeKey) throws Exception {
        waitFor(HOTSPOT);
        StartApp.user(HOTSPOT);
        waitFor("Search");
        StartApp.user("editNetwork=" + StandInWiFi.HOME_SSID);
        StartApp.user("editPassword=" + homeKey);
        StartApp.user("Next");
    }

    private static String phoneSsid() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi manager gives the SSID in double quotes. They are removed to compare with the
        // plain name.
        return wifi.getConnectionInfo().getSSID().replace("\"", "");
    }

    @Test
    public void addsTheCameraOverItsHotspot() throws Exception {
        toTheHotspot();
        setUp(StandInWiFi.HOME_KEY);
        assertTrue(StartApp.follow(20000) instanceof MainActivity);
        StartApp.settle(3000); // the camera connects

        assertEquals(StandInWiFi.HOME_SSID, StandInSmartEZ.homeSsid.get(FRONT_DOOR));
        assertEquals(StandInWiFi.HOME_SSID, phoneSsid());
        ListView list = (ListView) StartApp.find(StartApp.top().getWindow().getDecorView(), ListView.class);
        // The added camera takes the default name Camera and connects.
        assertEquals(Arrays.asList("Garden", "Online", "Garage", "Offline", "Camera", "Online"), StartApp.texts(list));
        assertEquals(FRONT_DOOR, MainActivity.CameraList.get(2).getUID());
    }

    @Test
    public void wrongHomeKeyFailsThenRetryRunsTheSetupAgainAndQuitCancels() throws Exception {
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        toTheHotspot();
        // The first key ends with Retry, the second with Quit.
        for (String key : new String[] {"wrong-key", "still-wrong"}) {
            setUp(key);
            // Waits up to 10 s for the camera to receive this key.
            for (int i = 0; i < 100 && !key.equals(camera.wifiKey); i++) {
                StartApp.settle(100); // the camera is found on the LAN and given the home Wi-Fi
            }
            StartApp.settle(1000);
            // the phone cannot rejoin the home Wi-Fi with that key: no note while it may still rejoin, the fail screen at 45 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse(StartApp.shows("Cannot find the camera."));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
            assertTrue(StartApp.follow(1000) instanceof SetupCameraFailActivity);
            assertTrue(StartApp.shows("Setup failed, error 2"));
            // The failed setup leaves the camera without a home network and the phone off it.
            assertNull(StandInSmartEZ.homeSsid.get(FRONT_DOOR));
            assertFalse(StandInWiFi.HOME_SSID.equals(phoneSsid()));
            StartApp.user(key.equals("wrong-key") ? "Retry" : "Quit");
            StartApp.follow(1000);
        }
        // The camera holds the second key, so Retry ran the setup again.
        assertEquals("still-wrong", camera.wifiKey); // the retry reached the camera again
        assertTrue(StartApp.top() instanceof ICVWizardGotoWifiActivity);
        // Neither attempt saved a camera, so only Garden and Garage remain.
        assertEquals(2, new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices().size());
    }
}

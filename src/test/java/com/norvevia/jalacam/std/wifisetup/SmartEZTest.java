package com.norvevia.jalacam.std.wifisetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.StandInCamera;
import com.bronci.jalacam.stubs.StandInSmartEZ;
import com.bronci.jalacam.stubs.StandInWiFi;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.jalacam.std.HomeActivity;
import com.norvevia.jalacam.std.setup.PeerSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartEZTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";

    private static PeerManager peers() {
        return PeerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Waits until the screen in front shows the text, as its user does. */
    private static void waitFor(String text) throws Exception {
        for (int i = 0; i < 100 && !StartApp.shows(text); i++) {
            StartApp.settle(100);
        }
        // The text is the failure message, so a timeout names what never showed.
        assertTrue(text, StartApp.shows(text));
    }

    /** Whether the password screen's Next can be tapped. */
    private static boolean nextEnabled() {
        return StartApp.top().findViewById(R.id.wifisetup_single_continueOrNextBt).isEnabled();
    }

    /**
     * From the flow's first screen: the home Wi-Fi (HomeNet, listed first) and its key, the
     * camera's hotspot (JalaCam-JC1001ABCDEFGHJKLMNP, listed first) and its key. Returns the screen the setup
     * ends on.
     */
    private static Activity setUp(String homeKey, String cameraKey) throws Exception {
        waitFor(StandInWiFi.HOME_SSID); // the network list is scanned
        StartApp.user("Next");
        // Next stays disabled until a key is typed.
        assertFalse(nextEnabled()); // no password, no Next
        StartApp.user("wifisetup_title_InputEt=" + homeKey);
        StartApp.user("Next");
        waitFor("JalaCam-JC1001ABCDEFGHJKLMNP");
        StartApp.user("Next");
        assertFalse(nextEnabled());
        StartApp.user("wifisetup_title_InputEt=" + cameraKey);
        StartApp.user("Next");
        // Up to 20000 for the camera to join the home Wi-Fi or fail.
        return StartApp.follow(20000);
    }

    /** The done screen: no GCM token under Robolectric (Cancel), then the camera's name. */
    private static void name(String name) throws Exception {
        waitFor("Cancel");
        StartApp.user("Cancel");
        StartApp.user("wifisetup_title_InputEt=" + name);
        StartApp.user("Next");
        StartApp.follow(1000);
    }

    @Test
    public void addCameraBySmartEZ() throws Exception {
        StartApp.home();
        StartApp.user("Add");
        StartApp.user("Smart EZ setup");
        // Setup ends on the done screen when both keys are right.
        assertTrue(setUp(StandInWiFi.HOME_KEY, "12345678") instanceof SmartEZSetupDoneActivity);
        name("Porch");

        assertTrue(StartApp.top() instanceof HomeActivity);
        assertTrue(StartApp.shows("Porch"));
        assertTrue(StartApp.shows(FRONT_DOOR));
        assertEquals(1, peers().getPeerCount());
        Peer peer = peers().getPeers()[0];
        assertEquals("admin", peer.getAccount());
        assertEquals("12345678", peer.getPassword());
        // The camera was given the home network's name.
        assertEquals(StandInWiFi.HOME_SSID, StandInSmartEZ.homeSsid.get(FRONT_DOOR));
    }

    @Test
    public void setUpAgainFromSettingsUpdatesTheSameCamera() throws Exception {
        StartApp.newProcess();
        // Saved with an old password, so setting up again must update this record rather than add
        // one.
        peers().insert(new Peer(FRONT_DOOR, "admin", "old-password", "Front door", ""));
        StartApp.home();
        StartApp.user("Setup"); // the camera does not take the old password: its settings stay unread
        assertTrue(StartApp.follow(20000) instanceof PeerSetupActivity);
        StartApp.user("Wi-Fi setup");
        assertTrue(setUp(StandInWiFi.HOME_KEY, "12345678") instanceof SmartEZSetupDoneActivity);
        name("Front door");

        // Setting up from Setup returns to that page, not Home.
        assertTrue(StartApp.top() instanceof PeerSetupActivity);
        // Still one camera, now with the new password and the same name.
        assertEquals(1, peers().getPeerCount());
        Peer peer = peers().getPeers()[0];
        assertEquals(FRONT_DOOR, peer.getPeerId());
        assertEquals("12345678", peer.getPassword());
        assertEquals("Front door", peer.getDescription());
        assertEquals(StandInWiFi.HOME_SSID, StandInSmartEZ.homeSsid.get(FRONT_DOOR));
    }

    @Test
    public void silentOrRefusingCameraEndsOnTheErrorScreenAndRetryWorks() throws Exception {
        StartApp.home();
        StartApp.user("Add");
        StartApp.user("Smart EZ setup");
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        camera.online = false; // its hotspot is up, its setup does not answer
        assertTrue(setUp(StandInWiFi.HOME_KEY, "12345678") instanceof SmartEZSetupErrorActivity);
        assertTrue(StartApp.shows("Error: -8")); // WIFI_SETUP_TIMEOUT_FAIL
        assertEquals(0, peers().getPeerCount());

        camera.online = true;
        StartApp.user("Retry");
        // Retry runs again with the same keys and now succeeds.
        assertTrue(StartApp.follow(20000) instanceof SmartEZSetupDoneActivity);
        name("Porch");
        assertTrue(StartApp.shows("Porch"));
        assertEquals(1, peers().getPeerCount());

        // a home Wi-Fi key that does not open the network: the camera refuses
        StartApp.user("Add");
        StartApp.user("Smart EZ setup");
        assertTrue(setUp("wrong-key", "12345678") instanceof SmartEZSetupErrorActivity);
        assertTrue(StartApp.shows("Error: -6")); // WIFI_SETUP_DENY_FAIL
        StartApp.user("Retry");
        // Retry with the same wrong key fails again.
        StartApp.settle(3000);
        assertTrue(StartApp.top() instanceof SmartEZSetupErrorActivity);
        assertTrue(StartApp.shows("Error: -6"));
        StartApp.user("Exit");
        StartApp.follow(1000);
        assertTrue(StartApp.top() instanceof HomeActivity);
        // The failed setup added nothing: only the first camera is saved.
        assertEquals(1, peers().getPeerCount());
    }
}

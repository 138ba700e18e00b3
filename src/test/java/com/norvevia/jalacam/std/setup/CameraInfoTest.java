/*
 * Checks the firmware part of a camera's Camera info page, reached from Home through Setup. The
 * shared check() starts a new process with one stored camera, opens the page and taps Check
 * firmware. One test expects a newer version to be offered and the confirmed upgrade to reach the
 * camera. The other expects no Upgrade for a current firmware and a failure message for an unknown
 * model.
 */
package com.norvevia.jalacam.std.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.StandInCamera;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";

    /** Home → the camera's Setup → Camera info → Check firmware. */
    private static Activity check() throws Exception {
        StartApp.newProcess();
        PeerManager.getInstance(RuntimeEnvironment.getApplication()).insert(new Peer(FRONT_DOOR, "admin", "12345678", "Front door", ""));
        StartApp.home();
        StartApp.user("Setup");
        StartApp.follow(20000);
        StartApp.user("Camera info");
        Activity info = StartApp.follow(20000);
        StartApp.user("Check firmware");
        // The firmware check answers asynchronously, so the app runs for a second before the
        // screen is read.
        StartApp.settle(1000);
        return info;
    }

    @Test
    public void newerFirmwareIsOfferedAndTheCameraAcceptsIt() throws Exception {
        Activity info = check();
        assertTrue(StartApp.shows("JC-100"));
        assertTrue(StartApp.shows("1.0.3"));
        assertTrue(StartApp.shows("Jalacam"));

        StartApp.user(info.getString(R.string.Upgrade));
        StartApp.user(info.getString(R.string.OK));
        StartApp.settle(1000);
        assertEquals("1.1.0", StandInCamera.find(FRONT_DOOR).upgradingTo);
        assertTrue(StartApp.shows(info.getString(R.string.Device_is_upgrading)));
    }

    @Test
    public void latestFirmwareNeedsNoUpgradeAndAnUnknownModelFailsTheCheck() throws Exception {
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        camera.firmware = "1.1.0";
        Activity info = check();
        assertTrue(StartApp.shows("1.1.0"));
        assertFalse(StartApp.shows(info.getString(R.string.Upgrade)));

        camera.model = "JC-999";
        StartApp.user("Check firmware");
        StartApp.settle(1000);
        // The model change applies to the next check on the same page, and the failure text
        // carries the code -1 in parentheses.
        assertTrue(StartApp.shows(info.getString(R.string.Get_OTA_Information_Fail) + " (-1)"));
    }
}

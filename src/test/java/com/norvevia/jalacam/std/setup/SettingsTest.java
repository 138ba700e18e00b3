package com.norvevia.jalacam.std.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.StandInCamera;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A camera's settings, from Home through its Setup button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";
    /** The rows that edit a setting: greyed out when the camera has not told its settings. */
    private static final int[] SETTING_ROWS = {
        R.id.peer_setup_btn_cam_storage, R.id.peer_setup_btn_cam_record, R.id.peer_setup_btn_battery_life,
        R.id.peer_setup_btn_awake, R.id.peer_setup_btn_pir, R.id.peer_setup_btn_timezone,
        R.id.peer_setup_btn_powerline, R.id.peer_setup_btn_ir, R.id.peer_setup_btn_flip,
    };

    /** Home with this camera only, whose Setup button the user taps: the settings page. */
    private static Activity setup(String peerId, String password, String name) throws Exception {
        StartApp.newProcess();
        PeerManager peers = PeerManager.getInstance(RuntimeEnvironment.getApplication());
        peers.clear();
        // This camera becomes the only one on Home, so the single Setup tap reaches it; the
        // password decides whether the settings query succeeds.
        peers.insert(new Peer(peerId, "admin", password, name, ""));
        StartApp.home();
        StartApp.user("Setup");
        return StartApp.follow(20000);
    }

    /** Taps a row of the settings page: the page it opens. */
    private static Activity open(String row) throws Exception {
        Activity setup = StartApp.top();
        StartApp.user(row);
        // A row may change the top page at once or only later, so the new top is returned if it is
        // already there, and otherwise follow(3000) is relied on to bring it.
        return StartApp.top() != setup ? StartApp.top() : StartApp.follow(3000);
    }

    /** Leaves a page with Back: it sends its setting and closes once the camera has answered. */
    private static Activity back() throws Exception {
        StartApp.user("Back");
        return StartApp.follow(20000);
    }

    /** Runs the app until its "Setting..." progress has closed: the camera has answered. */
    private static void answered() throws Exception {
        String setting = StartApp.top().getString(R.string.SettingDot3);
        // Polls at most 100 times with 50 ms each, about 5 s in all; the assertion then fails if
        // the progress is still showing.
        for (int i = 0; i < 100 && StartApp.shows(setting); i++) {
            StartApp.settle(50);
        }
        assertFalse(StartApp.shows(setting));
    }

    /** What the views show, one after the other. */
    private static String text(int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            // Each id must be a TextView on the top page, and the texts are joined without
            // separators, so the digits 0, 0, 4 and 0 give "0040".
            shown.append(((TextView) StartApp.top().findViewById(id)).getText());
        }
        return shown.toString();
    }

    /** Whether the switch on the top page is on. */
    private static boolean on(int id) {
        // The switch state is read from isSelected(), not from a checked flag.
        return StartApp.top().findViewById(id).isSelected();
    }

    @Test
    public void setupShowsTheCameraSettingsOrOnlyTheCameraWhenTheQueryFails() throws Exception {
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        camera.settings[7] = 42; // battery life
        camera.settings[3] = 0; // night vision off
        camera.settings[1] = 1; // flip on
        Activity page = setup(FRONT_DOOR, "12345678", "Front door");
        assertTrue(page instanceof PeerSetupActivity);
        // The battery life of 42 is shown with a percent sign.
        assertTrue(StartApp.shows("42%"));
        assertTrue(StartApp.shows("On")); // PIR sensitivity 3
        assertTrue(StartApp.shows("50Hz"));
        assertFalse(on(R.id.peer_setup_sw_ir));
        assertTrue(on(R.id.peer_setup_sw_flip));
        // Once the query has been answered, every editing row is enabled.
        for (int row : SETTING_ROWS) {
            assertTrue(page.findViewById(row).isEnabled());
        }

        // A second camera whose password the query cannot use: the page still opens, but it shows
        // no values and greys out each editing row.
        page = setup("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "wrong", "Garden");
        assertTrue(page instanceof PeerSetupActivity);
        assertFalse(StartApp.shows("On"));
        assertFalse(StartApp.shows("50Hz"));
        for (int row : SETTING_ROWS) {
            assertFalse(page.findViewById(row).isEnabled());
        }
    }

    @Test
    public void eachPageSetsTheCameraAndTheSetupPageKeepsTheNewValue() throws Exception {
        setup(FRONT_DOOR, "12345678", "Front door");
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);

        // open() is given the row's view id name rather than its label, just as the switch taps
        // below are.
        open("peer_setup_btn_cam_record");
        StartApp.user("Less"); // clip 60 s -> 40 s
        StartApp.user("Record to SD card"); // off
        back();
        // settings[2] holds recording to the SD card and settings[4] the clip length in seconds,
        // as the assertions pair them with the taps.
        assertEquals(0, camera.settings[2]);
        assertEquals(40, camera.settings[4]);

        open("peer_setup_btn_battery_life");
        StartApp.user("+");
        StartApp.user("+"); // warning 20 % -> 30 %
        back();
        // Each + moves the warning by 5 %, so two taps take it from 20 to 30.
        assertEquals(30, camera.settings[5]);

        open("peer_setup_btn_awake");
        StartApp.user("More"); // 60 s -> 90 s
        back();
        assertEquals(90, camera.settings[6]);

        open("peer_setup_btn_pir");
        StartApp.user("PIR"); // off
        back();
        assertEquals(0, camera.settings[0]);
        assertTrue(StartApp.shows("Off"));

        open("peer_setup_btn_timezone");
        StartApp.user("-");
        StartApp.user("-");
        StartApp.user("-"); // +8 -> +5
        back();
        assertEquals(5, camera.settings[8]);

        open("peer_setup_btn_powerline");
        StartApp.user("60 Hz");
        back();
        assertEquals(2, camera.settings[9]);
        assertTrue(StartApp.shows("60Hz"));

        // every page sends all settings: none of the later pages took back an earlier change
        assertArrayEquals(new int[] {0, 0, 0, 2, 40, 30, 90, 85, 5, 2}, camera.settings);
        // and the pages, opened again, show the new values
        open("peer_setup_btn_cam_record");
        // The record page shows minutes and seconds in four digits: 40 s reads "0040", just as 90
        // s reads "0130" on the awake page.
        assertEquals("0040", text(R.id.cam_record_tv_digit3, R.id.cam_record_tv_digit2, R.id.cam_record_tv_digit1, R.id.cam_record_tv_digit0));
        assertFalse(on(R.id.cam_record_btn_record));
        back();
        open("peer_setup_btn_battery_life");
        assertEquals("30", text(R.id.battery_tv_digit1, R.id.battery_tv_digit0));
        back();
        open("peer_setup_btn_awake");
        assertEquals("0130", text(R.id.awake_tv_digit3, R.id.awake_tv_digit2, R.id.awake_tv_digit1, R.id.awake_tv_digit0));
        back();
        open("peer_setup_btn_timezone");
        // A sign and two digits, so +5 reads "+05".
        assertEquals("+05", text(R.id.timezone_tv_digit_sign, R.id.timezone_tv_digit1, R.id.timezone_tv_digit0));
        back();
    }

    @Test
    public void aSettingTheCameraDidNotTakeIsDroppedOnCancel() throws Exception {
        setup(FRONT_DOOR, "12345678", "Front door");
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        open("peer_setup_btn_battery_life");
        // This is the change that must be lost.
        StartApp.user("+"); // warning 20 % -> 25 %
        // The camera goes offline after the change and before Back, so only the send fails.
        camera.online = false;
        StartApp.user("Back");
        answered();
        // After the failed send the page offers Cancel, which returns to the setup page without
        // keeping 25.
        StartApp.user("Cancel");
        assertTrue(StartApp.follow(3000) instanceof PeerSetupActivity);
        open("peer_setup_btn_battery_life");
        assertEquals("20", text(R.id.battery_tv_digit1, R.id.battery_tv_digit0));
    }

    @Test
    public void nightVisionAndFlipSwitchesSetTheCameraAndKeepTheirValue() throws Exception {
        setup(FRONT_DOOR, "12345678", "Front door");
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);

        // Each switch tap waits for its answer before the next command is sent.
        StartApp.user("peer_setup_btn_ir"); // on -> off
        answered();
        StartApp.user("peer_setup_btn_flip"); // off -> on
        answered();
        assertEquals(0, camera.settings[3]);
        assertEquals(1, camera.settings[1]);
        assertFalse(on(R.id.peer_setup_sw_ir));
        assertTrue(on(R.id.peer_setup_sw_flip));

        // a page set afterwards leaves them as the switches set them
        open("peer_setup_btn_pir");
        // Low sets PIR to 1; if the PIR page sent stale switch values, they would show up in
        // settings[1] and settings[3].
        StartApp.user("Low");
        back();
        assertEquals(1, camera.settings[0]);
        assertEquals("night vision after the PIR page", 0, camera.settings[3]);
        assertEquals("flip after the PIR page", 1, camera.settings[1]);
        assertFalse(on(R.id.peer_setup_sw_ir));
        assertTrue(on(R.id.peer_setup_sw_flip));
    }

    @Test
    public void recordPageRefusesAClipLongerThanTwoMinutes() throws Exception {
        setup(FRONT_DOOR, "12345678", "Front door");
        open("peer_setup_btn_cam_record");
        for (int i = 0; i < 4; i++) {
            StartApp.user("More"); // 60 s + 4 * 20 s, but at most 120 s
        }
        // Four More taps would reach 140 s, but the page stops at 120 s, which reads as 2 minutes,
        // "0200".
        assertEquals("0200", text(R.id.cam_record_tv_digit3, R.id.cam_record_tv_digit2, R.id.cam_record_tv_digit1, R.id.cam_record_tv_digit0));
        back();
        assertEquals(120, StandInCamera.find(FRONT_DOOR).settings[4]);
    }

    @Test
    public void storageShowsTheCapacityAndFreeSpaceOfTheSdCard() throws Exception {
        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        // 16 × 1024 × 1024 KB is 16 GB, and 4 × 1024 × 1024 KB is 4 GB.
        camera.sdTotal = 16 * 1024 * 1024; // KB
        camera.sdFree = 4 * 1024 * 1024;
        setup(FRONT_DOOR, "12345678", "Front door");
        Activity storage = open("peer_setup_btn_cam_storage");
        // The storage figures arrive after the page opens, so the app runs for half a second
        // first.
        StartApp.settle(500);

        assertTrue(storage instanceof CameraStorageActivity);
        assertTrue(StartApp.shows("Surplus 4.00 GB (Total 16.00 GB)"));
        // The bar shows the free share: 4 GB of 16 GB is 25.
        assertEquals(25, ((ProgressBar) storage.findViewById(R.id.cam_stroage_progress)).getProgress());
    }

    @Test
    public void wifiResetIsConfirmedByTheCamera() throws Exception {
        Activity page = setup(FRONT_DOOR, "12345678", "Front door");
        StartApp.user(page.getString(R.string.WiFi_Reset));
        // The reset is confirmed in a dialog first.
        assertTrue(StartApp.shows(page.getString(R.string.Sure_to_reset_WiFi_configuration)));
        StartApp.user(page.getString(R.string.OK));
        answered();

        assertEquals(1, StandInCamera.find(FRONT_DOOR).wifiResets);
        assertEquals("Reset OK", ShadowToast.getTextOfLatestToast());
        // The page does not close after a reset; only a toast reports it.
        assertSame(page, StartApp.top());
    }
}

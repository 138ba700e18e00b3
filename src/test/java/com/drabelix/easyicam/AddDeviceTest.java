/*
 * Tests adding a camera by UID from the camera list, both by picking one found in a LAN search and
 * by typed entry. Each test first saves cameras straight into DatabaseManager, then starts from
 * the splash screen and walks to the add-by-UID screen. The checks cover the list shown on
 * MainActivity and the rows read back from the database. They also cover the refusals for a
 * too-short UID, an empty security code and a ninth camera.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * Builds a new DatabaseManager on each call, so it reads what is stored now rather than
     * anything cached by the screens.
     */
    private static List<DeviceInformation> saved() {
        return new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices();
    }

    /** The camera list with the given cameras saved, on to the add-by-UID screen. */
    private static void addByUid(String... uids) throws Exception {
        StartApp.newProcess();
        for (String uid : uids) {
            new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(uid.substring(0, 6), uid, "", "", "admin", "12345678", 1, 0);
        }
        StartApp.launch("splash");
        StartApp.follow(10000);
        StartApp.user("btnAddCamera");
        StartApp.user("btnAddByUID");
    }

    @Test
    public void addsACameraFoundByTheLanSearch() throws Exception {
        addByUid("JC1001ABCDEFGHJKLMNP@reg.jalacam.lo");
        StartApp.user("Search LAN");
        StartApp.follow(3000);
        assertTrue(StartApp.shows("JC1001ABCDEFGHJKLMNP")); // plain answer
        StartApp.user("JC1002ABCDEFGHJKLMNP"); // encrypted answer
        StartApp.user("edtSecurityCode=garden22");
        StartApp.user("edtNickName=Garden");
        StartApp.user("OK");
        StartApp.settle(3000);

        assertTrue(StartApp.top() instanceof MainActivity);
        ListView list = (ListView) StartApp.find(StartApp.top().getWindow().getDecorView(), ListView.class);
        // The list's texts come as name then status for each row, in save order; the picked camera
        // appears under the nickname typed for it.
        assertEquals(Arrays.asList("JC1001", "Online", "Garden", "Online"), StartApp.texts(list));
        // Index 1 is the camera just added, after the one saved beforehand. Its stored UID carries
        // the full "@reg.jalacam.lo" form even though the row was picked by the short id.
        assertEquals("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", saved().get(1).UID);
    }

    @Test
    public void wrongUidEmptyCodeAndNinthCameraAreRefused() throws Exception {
        String[] eight = new String[8];
        for (int i = 0; i < 8; i++) {
            eight[i] = "JC100" + i + "XXXXXXXXXXXXXX@reg.jalacam.lo";
        }
        addByUid(eight);
        // The cases run in order and each expects its own tip: a six-character UID, then an empty
        // security code, then a valid pair that is refused only because eight cameras are already
        // saved.
        String[][] cases = {
            {"JC1002", "garden22", StartApp.top().getString(R.string.tips_dev_uid_character)},
            {"JC1002ABCDEFGHJKLMNP", "", StartApp.top().getString(R.string.tips_dev_security_code)},
            {"JC1002ABCDEFGHJKLMNP", "garden22", StartApp.top().getString(R.string.tips_camera_full)},
        };
        for (String[] c : cases) {
            StartApp.user("edtUID=" + c[0]);
            StartApp.user("edtSecurityCode=" + c[1]);
            StartApp.user("edtNickName=Garden");
            StartApp.user("OK");
            assertTrue(c[2], StartApp.shows(c[2]));
            // The second OK closes the tip dialog so the next case starts on the add screen again.
            StartApp.user("OK");
        }
        assertTrue(StartApp.top() instanceof AddDeviceActivity);
        // None of the three attempts may have written a row; the count stays at the eight saved in
        // advance.
        assertEquals(8, saved().size());
    }
}

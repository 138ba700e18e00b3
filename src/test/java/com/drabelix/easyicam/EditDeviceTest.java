/*
 * Tests the edit screen reached by tapping a saved camera's row. The open helper saves every
 * StandInCamera and starts from the splash screen, then waits for the screen's LAN search. The
 * tests check renaming and changing the camera password through both the Advanced and Passcode
 * dialogs, and opening the snapshot gallery. They also check deleting an offline camera, and the
 * refusals for a wrong old password, a disallowed new password and a mismatched confirmation.
 * Results are read three ways: from the screen fields, from the StandInCamera records and from the
 * database rows.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";

    /** The splash start with the stand-in cameras saved, then a tap on a camera's row; waits for its LAN search. */
    private static void open(String name, long searchMillis) throws Exception {
        StartApp.newProcess();
        // Each StandInCamera is stored with its name, peer id, account and password, so the list
        // opens with the same three cameras every time.
        for (StandInCamera camera : StandInCamera.all()) {
            new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(camera.name, camera.peerId, "", "", camera.account, camera.password, 1, 0);
        }
        StartApp.launch("splash");
        StartApp.follow(10000);
        // Lets the cameras connect on the list before the tap; searchMillis then covers the edit
        // screen's own search.
        StartApp.settle(3000);
        StartApp.user(name);
        StartApp.settle(searchMillis);
        assertTrue(StartApp.top() instanceof EditDeviceActivity);
    }

    private static List<String> list() {
        return StartApp.texts(StartApp.find(StartApp.top().getWindow().getDecorView(), ListView.class));
    }

    /**
     * Returns null when no saved row has that UID, which is how the delete test proves the row is
     * gone.
     */
    private static DeviceInformation saved(String uid) {
        for (DeviceInformation device : new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices()) {
            if (device.UID.equals(uid)) {
                return device;
            }
        }
        return null;
    }

    private static String text(int id) {
        return ((TextView) StartApp.top().findViewById(id)).getText().toString();
    }

    @Test
    public void renamesChangesTheCameraPasswordAndSaves() throws Exception {
        // External storage must read as mounted before the snapshot file below can be created
        // under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("Front door", 3000);
        // the device information reply and the LAN search (camera found with the saved password)
        assertEquals(String.valueOf(MainActivity.CameraList.get(0).version), text(R.id.txtAppVersion));
        assertTrue(StartApp.top().findViewById(R.id.imgCameraPassword).isShown());

        // The gallery looks under <external storage>/<app_name>/<UID>/, so one empty 1.jpg there
        // gives the Snapshots button something to show.
        File snapshot = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/" + FRONT_DOOR + "/1.jpg");
        // createNewFile returns true only if the file did not exist, so the gallery starts from
        // exactly this one file.
        assertTrue(snapshot.createNewFile());
        StartApp.user("Snapshots");
        assertTrue(StartApp.follow(3000) instanceof GridViewGalleryActivity);
        StartApp.user("BACK");
        StartApp.settle(3000); // the screen searches the LAN again
        // Each semicolon-separated step is either a tap on a label or a field=value entry, run in
        // order as one dialog session.
        for (String step : "Advanced;edtOldPassword=12345678;edtNewPassword=Secret99;edtConfirmPassword=Secret99;OK".split(";")) {
            StartApp.user(step);
        }
        StartApp.settle(2000); // 819 brings back the edit screen
        assertTrue(StartApp.top() instanceof EditDeviceActivity);
        assertEquals("Secret99", StandInCamera.find(FRONT_DOOR).password);
        // The security code on the edit screen follows the new camera password, so saving later
        // stores it as the view password.
        assertEquals("Secret99", text(R.id.edtSecurityCode));

        // The old password now has to be Secret99, the value set through Advanced, which shows
        // both dialogs act on the same camera password.
        for (String step : "Passcode;edtOldPassword=Secret99;edtNewPassword=Secret77;edtConfirmPassword=Secret77;OK".split(";")) {
            StartApp.user(step);
        }
        StartApp.settle(3000); // 819, then the screen connects again with the new password
        assertEquals("Secret77", StandInCamera.find(FRONT_DOOR).password);
        assertEquals("Secret77", text(R.id.edtSecurityCode));
        StartApp.user("edtNickName=Porch");
        StartApp.user("OK");
        StartApp.settle(3000);

        assertTrue(StartApp.top() instanceof MainActivity);
        // The renamed camera keeps its place at the top of the list, and the other two rows are
        // unchanged.
        assertEquals(Arrays.asList("Porch", "Online", "Garden", "Online", "Garage", "Offline"), list());
        assertEquals("Porch", saved(FRONT_DOOR).NickName);
        assertEquals("Secret77", saved(FRONT_DOOR).View_Password);
    }

    @Test
    public void deletesAnOfflineCamera() throws Exception {
        // The longer wait lets the repeated LAN searches finish without a reply before the screen
        // is checked.
        open("Garage", 8000); // offline: three LAN searches find nothing
        assertEquals("Camera is offline", text(R.id.txtAppVersion));
        // With no reply the camera-password icon stays hidden, so the password dialogs cannot be
        // reached for an offline camera.
        assertFalse(StartApp.top().findViewById(R.id.imgCameraPassword).isShown());
        StartApp.user("Delete");

        assertTrue(StartApp.top() instanceof MainActivity);
        assertEquals(Arrays.asList("Front door", "Online", "Garden", "Online"), list());
        assertEquals(2, MainActivity.CameraList.size());
        // Garage's row is gone from the database as well as from CameraList and the shown list.
        assertEquals(null, saved("JC1003ABCDEFGHJKLMNP@reg.jalacam.lo"));
    }

    /** The camera password needs the right old one, not the default and a confirmation in the same case; a new security code is what the app connects with. */
    @Test
    public void refusesAWrongOldPasswordAndConnectsWithTheSecurityCode() throws Exception {
        open("Front door", 3000);
        // The dialog stays open after each refusal, so the following steps only retype fields and
        // press OK again.
        for (String step : "Passcode;edtOldPassword=wrong111;edtNewPassword=Secret99;edtConfirmPassword=Secret99;OK".split(";")) {
            StartApp.user(step);
        }
        assertEquals("The old password is wrong.", ShadowToast.getTextOfLatestToast());
        StartApp.user("edtOldPassword=12345678");
        StartApp.user("edtNewPassword=12345678");
        StartApp.user("edtConfirmPassword=12345678");
        StartApp.user("OK");
        // 12345678 is refused as a new password even when the old password typed is correct.
        assertEquals("The password 12345678 is not allowed.", ShadowToast.getTextOfLatestToast());
        StartApp.user("edtNewPassword=Secret99");
        // The confirmation differs from the new password only in case, and that is still refused
        // as a mismatch.
        StartApp.user("edtConfirmPassword=secret99");
        StartApp.user("OK");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        StartApp.user("Cancel");
        StartApp.settle(2000);
        // Cancel leaves the camera's password at its starting value; none of the refused attempts
        // reached the camera.
        assertEquals("12345678", StandInCamera.find(FRONT_DOOR).password);

        // garden22 is not the camera's password, so connecting with it fails and Front door shows
        // Offline, yet the typed code is what gets saved.
        StartApp.user("edtSecurityCode=garden22");
        StartApp.user("OK");
        StartApp.settle(3000);
        assertEquals(Arrays.asList("Front door", "Offline", "Garden", "Online", "Garage", "Offline"), list());
        assertEquals("garden22", saved(FRONT_DOOR).View_Password);
    }
}

package com.drabelix.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.StandInSmartEZ;
import com.drabelix.easyicam.DatabaseManager;
import com.drabelix.easyicam.DeviceInformation;
import com.drabelix.easyicam.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";
    private static final String GARDEN = "JC1002ABCDEFGHJKLMNP@reg.jalacam.lo";

    /**
     * With only Front door saved, the user goes from the camera list to the QR code of the home
     * Wi-Fi, holds the camera before the screen and waits until the camera list is back.
     */
    private static List<DeviceInformation> addByQRCode(String peerId) throws Exception {
        StartApp.newProcess();
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Front door", FRONT_DOOR, "", "", "admin", "12345678", 1, 0);
        StartApp.launch("splash");
        StartApp.follow(10000); // the splash shows for 3 s
        // Each step is followed by up to a second for the next screen. "qr:" plus the peer id is
        // the camera reading the code shown.
        for (String step : new String[] {"btnAddCamera", "Add camera by QR code", "imgBtnNext", "imgBtnNext",
                "editNetwork=HomeNet", "editPassword=home2468", "Next", "WAIT", "qr:" + peerId}) {
            StartApp.user(step);
            StartApp.follow(1000);
        }
        StartApp.follow(10000); // the app shows the camera is set up for 5 s
        StartApp.settle(3000); // the cameras connect
        assertTrue(StartApp.top() instanceof MainActivity);
        return new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices();
    }

    @Test
    public void theCameraReadsTheHomeWiFiFromTheQRCodeAnnouncesItselfAndIsAdded() throws Exception {
        List<DeviceInformation> saved = addByQRCode(GARDEN);

        assertEquals("HomeNet", StandInSmartEZ.homeSsid.get(GARDEN));
        assertEquals(2, saved.size());
        assertEquals(GARDEN, saved.get(1).UID);
        // The password is saved though the user never typed it in this flow.
        assertEquals("garden22", saved.get(1).View_Password);
        ListView list = (ListView) StartApp.find(StartApp.top().getWindow().getDecorView(), ListView.class);
        // The added camera is named Camera and goes after Front door.
        assertEquals(Arrays.asList("Front door", "Online", "Camera", "Online"), StartApp.texts(list));
    }

    @Test
    public void aCameraAlreadyInTheListIsNotAddedAgain() throws Exception {
        List<DeviceInformation> saved = addByQRCode(FRONT_DOOR);

        // A duplicate leaves both the database and the live list at one camera.
        assertEquals(1, saved.size());
        assertEquals(1, MainActivity.CameraList.size());
        assertTrue(StartApp.shows("This camera is already in the list."));
    }
}

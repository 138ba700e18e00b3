/*
 * Saves three cameras straight into DatabaseManager and starts the app from the splash screen. It
 * then checks that MainActivity lists them in save order with their online state. It also checks
 * that MainActivity's static CameraList and DeviceList hold matching entries.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bronci.jalacam.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every camera is saved with user "admin"; only the name, UID and password vary between calls.
     */
    private static void save(String name, String uid, String password) {
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(name, uid, "", "", "admin", password, 1, 0);
    }

    @Test
    public void listsTheSavedCamerasAndWhichAreOnline() throws Exception {
        StartApp.newProcess();
        save("Front door", "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo", "12345678");
        save("Garden", "JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "garden22");
        save("Garage", "JC1003ABCDEFGHJKLMNP@reg.jalacam.lo", "12345678"); // the stand-in is offline
        StartApp.launch("splash");
        StartApp.follow(10000); // the splash shows for 3 s
        StartApp.settle(3000); // the cameras connect

        assertTrue(StartApp.top() instanceof MainActivity);
        ListView list = (ListView) StartApp.find(StartApp.top().getWindow().getDecorView(), ListView.class);
        // The texts alternate name and status per row, in the order the cameras were saved.
        assertEquals(Arrays.asList("Front door", "Online", "Garden", "Online", "Garage", "Offline"), StartApp.texts(list));
        assertEquals(3, MainActivity.CameraList.size());
        assertEquals("JC1003ABCDEFGHJKLMNP@reg.jalacam.lo", MainActivity.CameraList.get(2).getUID());
        // DeviceList and CameraList are kept index for index, so the entry at 2 in each has the
        // same UUID.
        assertEquals(MainActivity.DeviceList.get(2).UUID, MainActivity.CameraList.get(2).getUUID());
    }
}

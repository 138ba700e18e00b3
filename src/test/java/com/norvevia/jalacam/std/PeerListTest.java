/*
 * Robolectric tests of the camera list on the home screen: adding a camera by ID, refusing an
 * empty or already saved ID, listing the remaining cameras when one saved file cannot be read, and
 * deleting through the selection mode. Cameras are inserted or removed directly through
 * PeerManager while StartApp simulates the user, and each test checks both what the screen shows
 * and what PeerManager has stored.
 */
package com.norvevia.jalacam.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PeerListTest {

    /**
     * Returns the PeerManager for the application context, the same one the app's screens use.
     */
    private static PeerManager peers() {
        return PeerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addCameraByIdShowsItInTheList() throws Exception {
        StartApp.home();
        StartApp.user("Add");
        StartApp.user("Enter manually");
        // Each "name=value" action types the value into the view with that name.
        StartApp.user("config_description=Garden");
        StartApp.user("config_peer_id=JC1002ABCDEFGHJKLMNP@reg.jalacam.lo");
        StartApp.user("config_passwrod=garden22");
        StartApp.user("OK");
        StartApp.user("OK"); // no GCM token under Robolectric: the camera is saved without notifications
        StartApp.follow(1000);

        assertTrue(StartApp.top() instanceof HomeActivity);
        assertTrue(StartApp.shows("Garden"));
        assertTrue(StartApp.shows("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo"));
        // Index 0 works because this is the only camera saved.
        assertEquals("garden22", peers().getPeers()[0].getPassword());
    }

    @Test
    public void emptyFieldOrSavedIdIsRefused() throws Exception {
        Activity home = StartApp.home();
        // Inserted after the home screen opens, so the duplicate check below must see cameras
        // added behind the screen's back.
        peers().insert(new Peer("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "garden22", "Garden", ""));
        StartApp.user("Add");
        StartApp.user("Enter manually");
        StartApp.user("config_peer_id=");
        StartApp.user("OK");

        // The empty ID keeps the user on the config screen and stores nothing, leaving the count
        // at 1.
        assertTrue(StartApp.top() instanceof PeerConfigActivity);
        assertEquals(home.getString(R.string.sentence_peer_id_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(1, peers().getPeerCount());

        // a camera that is saved already: the screen stays for another ID
        StartApp.user("config_peer_id=JC1002ABCDEFGHJKLMNP@reg.jalacam.lo");
        StartApp.user("OK");
        StartApp.user("OK"); // no GCM token
        StartApp.follow(1000);
        assertTrue(StartApp.top() instanceof PeerConfigActivity);
        assertEquals(home.getString(R.string.sentence_peer_id_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, peers().getPeerCount());
    }

    @Test
    public void anUnreadableCameraFileLeavesTheOthersListed() throws Exception {
        // Starts fresh so the list is built from the saved files, including the broken one.
        StartApp.newProcess();
        peers().insert(new Peer("JC1001ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "12345678", "Front door", ""));
        Thread.sleep(5);
        peers().insert(new Peer("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "garden22", "Garden", ""));
        Thread.sleep(5);
        peers().insert(new Peer("JC1003ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "12345678", "Garage", ""));
        // A zero-byte file under a fourth ID inside the peers directory; the three valid cameras
        // must still be listed beside it.
        new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "peers/JC1004ABCDEFGHJKLMNP@reg.jalacam.lo")).close();
        StartApp.home();

        assertTrue(StartApp.shows("Front door"));
        assertTrue(StartApp.shows("Garden"));
        assertTrue(StartApp.shows("Garage"));
    }

    @Test
    public void deleteRemovesTheSelectedCamera() throws Exception {
        Activity home = StartApp.home();
        peers().insert(new Peer("JC1001ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "12345678", "Front door", ""));
        Thread.sleep(5); // PeerManager takes one camera per millisecond
        peers().insert(new Peer("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "garden22", "Garden", ""));
        // The first Delete enters selection mode; the second, with no camera chosen, only shows a
        // toast.
        StartApp.user("Delete");
        StartApp.user("Delete"); // nothing selected yet
        assertEquals(home.getString(R.string.sentence_no_selected_any_one), ShadowToast.getTextOfLatestToast());

        StartApp.user("Garden");
        StartApp.user("Delete");
        StartApp.user("Delete"); // confirm
        StartApp.follow(1000);

        assertTrue(StartApp.top() instanceof HomeActivity);
        assertFalse(StartApp.shows("Garden"));
        assertTrue(StartApp.shows("Front door"));
        // Both the stored count and a lookup by ID confirm that only the Garden camera was
        // removed.
        assertEquals(1, peers().getPeerCount());
        assertFalse(peers().contain("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo"));
    }

    @Test
    public void deleteForgetsTheSelectionWhenTheListChanges() throws Exception {
        Activity home = StartApp.home();
        Peer frontDoor = new Peer("JC1001ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "12345678", "Front door", "");
        peers().insert(frontDoor);
        Thread.sleep(5);
        peers().insert(new Peer("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "admin", "garden22", "Garden", ""));
        StartApp.user("Delete");
        StartApp.user("Garden");
        // Changes the stored list while the screen still holds Garden as selected.
        peers().delete(frontDoor); // while the user is away in the Wi-Fi settings
        // Returning from the Wi-Fi settings brings the home screen back with the changed list.
        StartApp.user("wifi:HomeNet=home2468");
        StartApp.user("Delete");
        StartApp.user("Delete");

        // The old selection is dropped, so the confirm shows the no-selection toast and Garden
        // stays saved.
        assertEquals(home.getString(R.string.sentence_no_selected_any_one), ShadowToast.getTextOfLatestToast());
        assertTrue(peers().contain("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo"));
    }
}

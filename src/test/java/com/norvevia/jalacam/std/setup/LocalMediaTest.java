/*
 * Produces one snapshot and one clip from a live camera stream, then walks the Local media pages
 * over them. list() opens the Images or Clips explorer and returns its single row. The test taps
 * that row to open a viewer or player and checks it against the file on disk. The clip row is then
 * reused on the delete page, so the test relies on the row's label being the same there. After the
 * delete the clip folder is empty and the snapshot remains.
 */
package com.norvevia.jalacam.std.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.ShadowNativeAudioStream;
import com.norvevia.common.Paths;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.view.StreamView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The snapshots and clips kept on the phone, from a camera's Setup page through Local media. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";

    /** Opens a list of Local media: the first row of it. */
    private static View list(String which) throws Exception {
        StartApp.user(which);
        StartApp.follow(3000);
        StartApp.settle(1000); // the thumbnails load in the background
        assertTrue(StartApp.top() instanceof MediaExplorerActivity);
        ListView list = (ListView) StartApp.find(StartApp.top().getWindow().getDecorView(), ListView.class);
        // Exactly one row is expected because the test made one file of each kind; getChildAt(0)
        // is that row's view, so the list must already be laid out.
        assertEquals(1, list.getCount());
        return list.getChildAt(0);
    }

    @Test
    public void listsOpensAndDeletesTheSnapshotAndTheClip() throws Exception {
        StartApp.newProcess();
        PeerManager peers = PeerManager.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the stored cameras first makes Front door the only camera on Home.
        peers.clear();
        peers.insert(new Peer(FRONT_DOOR, "admin", "12345678", "Front door", ""));
        StartApp.home();
        StartApp.user("Front door");
        StartApp.follow(5000);
        StreamView stream = (StreamView) StartApp.find(StartApp.top().getWindow().getDecorView(), StreamView.class);
        for (int i = 0; i < 100 && (stream.getBitmap() == null || ShadowNativeAudioStream.getPlayedSamples() == 0); i++) {
            StartApp.settle(100); // the user sees the picture and hears the sound, then takes and records them
        }
        StartApp.user("Snapshot");
        StartApp.settle(500); // the snapshot is saved, then the user records
        // The two Record taps start and stop a clip about 1.5 s long.
        StartApp.user("Record");
        StartApp.settle(1500);
        StartApp.user("Record");
        StartApp.user("Exit");
        StartApp.follow(5000);
        StartApp.user("Setup");
        StartApp.follow(20000);
        StartApp.user("Local media");
        StartApp.follow(3000);
        // The folders are looked up by app suffix and peer id through the same Paths helper, so
        // the checks below compare against the files that were written.
        File snapshots = Paths.getSnapshotDirectory(StartApp.top(), R.string.app_suffix, FRONT_DOOR);
        File clips = Paths.getRecordingDirectory(StartApp.top(), R.string.app_suffix, FRONT_DOOR);

        View row = list("Images");
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.media_delete_item_icon)).getDrawable()).getBitmap();
        int pixel = thumbnail.getPixel(5, 5); // the camera's own colour, from the snapshot's file
        assertTrue(Color.green(pixel) > 100 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);
        StartApp.user(StartApp.texts(row).get(0));
        assertTrue(StartApp.follow(3000) instanceof SnapshotViewerActivity);
        // The viewer receives the File itself under the "file" extra, and listFiles()[0] is the
        // one snapshot made above.
        assertEquals(snapshots.listFiles()[0], StartApp.top().getIntent().getSerializableExtra("file"));
        StartApp.user("BACK");
        StartApp.follow(3000);
        StartApp.user("Back");
        StartApp.follow(3000);

        row = list("Clips");
        StartApp.user(StartApp.texts(row).get(0));
        assertTrue(StartApp.follow(3000) instanceof VideoPlayerActivity);
        VideoView player = (VideoView) StartApp.find(StartApp.top().getWindow().getDecorView(), VideoView.class);
        // Robolectric's VideoView shadow records the URI it was given, which must be the file URI
        // of the one clip.
        assertEquals(Uri.fromFile(clips.listFiles()[0]).toString(), shadowOf(player).getVideoURIString());
        StartApp.user("BACK");
        StartApp.follow(3000);

        // Delete on the Clips explorer opens the selection page, and the row text read from the
        // explorer selects the same clip there.
        StartApp.user("Delete");
        StartApp.follow(3000);
        assertTrue(StartApp.top() instanceof MediaDeleteActivity);
        StartApp.user(StartApp.texts(row).get(0));
        StartApp.user("Delete");
        StartApp.user("Delete"); // the dialog's
        StartApp.follow(3000);
        assertTrue(StartApp.top() instanceof MediaExplorerActivity);
        // Back on the explorer the empty list shows its sentence, and only the clip folder has
        // been emptied.
        assertTrue(StartApp.shows(StartApp.top().getString(R.string.Not_Any_Files)));
        assertEquals(0, clips.listFiles().length);
        assertEquals(1, snapshots.listFiles().length);
    }
}

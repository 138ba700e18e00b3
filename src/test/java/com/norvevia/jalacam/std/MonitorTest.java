/*
 * Tests the live-view screen opened by tapping a saved camera on the home screen. The open helper
 * starts a new process and inserts one Peer through PeerManager. It then taps that peer's row and
 * returns whatever activity follows. Audio and frames are read back through
 * ShadowNativeAudioStream, the StreamView bitmap and the StandInCamera record. The tests cover the
 * picture, sound and mute, talk back (including on an HTC device), call mode after a headset is
 * plugged in, snapshot and recording files with the thumbnail, and the connect-failure messages.
 */
package com.norvevia.jalacam.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.ShadowNativeAudioStream;
import com.bronci.jalacam.stubs.StandInCamera;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.Paths;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.view.StreamView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";

    /** Home with one saved camera, whose row the user taps. */
    private static Activity open(String peerId, String password, String name) throws Exception {
        StartApp.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        PeerManager.getInstance(app).insert(new Peer(peerId, "admin", password, name, ""));
        StartApp.home();
        StartApp.user(name);
        return StartApp.follow(5000);
    }

    private static StreamView streamView(Activity monitor) {
        // Returns the first StreamView under the monitor's decor view, whose bitmap holds the last
        // decoded frame.
        return (StreamView) StartApp.find(monitor.getWindow().getDecorView(), StreamView.class);
    }

    @Test
    public void liveViewShowsTheCameraAndPlaysItsAudioWithMuteAndTalkBack() throws Exception {
        Activity monitor = open(FRONT_DOOR, "12345678", "Front door");
        assertTrue(monitor instanceof MonitorActivity);
        StartApp.settle(1000);

        Bitmap frame = streamView(monitor).getBitmap();
        assertEquals(StandInCamera.WIDTH, frame.getWidth());
        // JPEG changes exact values, so the check allows ranges: green above 100 with red and blue
        // below 80.
        int pixel = frame.getPixel(5, 5); // the camera's own colour, through JPEG
        assertTrue(Color.green(pixel) > 100 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);
        assertTrue(StartApp.shows("360P"));
        assertTrue(ShadowNativeAudioStream.getPlayedSamples() > 0);

        StartApp.user("Mute");
        StartApp.settle(500);
        // After muting, the played-sample count must stay the same across a further 500 ms.
        long played = ShadowNativeAudioStream.getPlayedSamples();
        StartApp.settle(500);
        assertEquals(played, ShadowNativeAudioStream.getPlayedSamples());

        StandInCamera camera = StandInCamera.find(FRONT_DOOR);
        StartApp.user("Microphone");
        StartApp.settle(1000);
        assertTrue(camera.speakerOn);
        assertTrue(camera.talkBackBytes > 0);
    }

    @Test
    public void onHtcPhonesTheAndroidAudioStreamTalksBack() throws Exception {
        // On this device name the phone's own AudioRecord feeds talk back, so the shadow source
        // below must supply samples.
        ShadowBuild.setDevice("htc_m8");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20); // the phone's microphone: 20 ms a frame
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        open(FRONT_DOOR, "12345678", "Front door");
        StartApp.settle(1000);
        // On this path no samples are played through ShadowNativeAudioStream even after a second
        // of live view.
        assertEquals(0, ShadowNativeAudioStream.getPlayedSamples());

        StartApp.user("Microphone");
        StartApp.settle(1000);
        assertTrue(StandInCamera.find(FRONT_DOOR).talkBackBytes > 0);
        StartApp.user("Exit"); // stops the phone's microphone
        StartApp.follow(5000);
    }

    @Test
    public void exitAfterAHeadsetIsPluggedInLeavesThePhoneOutOfCallMode() throws Exception {
        open(FRONT_DOOR, "12345678", "Front door");
        StartApp.settle(1000);
        Context app = RuntimeEnvironment.getApplication();
        // A state of 1 reports a headset plugged in while the live view runs.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        StartApp.settle(300);
        StartApp.user("Exit");
        StartApp.follow(5000);
        // After exit the phone's audio mode must be back to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void snapshotRecordAndExitKeepTheirFilesAndTheThumbnail() throws Exception {
        Activity monitor = open(FRONT_DOOR, "12345678", "Front door");
        // Waits up to 100 × 100 ms for both a frame and played audio before snapshot and recording
        // begin.
        for (int i = 0; i < 100 && (streamView(monitor).getBitmap() == null || ShadowNativeAudioStream.getPlayedSamples() == 0); i++) {
            StartApp.settle(100); // the user sees the picture and hears the sound
        }
        StartApp.user("Snapshot");
        StartApp.settle(500); // the snapshot is saved, then the user records
        StartApp.user("Record");
        StartApp.settle(1500);
        StartApp.user("Record");
        StartApp.settle(500);

        // Both directories are keyed by app_suffix and the peer id, and each must hold exactly one
        // file.
        File[] snapshots = Paths.getSnapshotDirectory(monitor, R.string.app_suffix, FRONT_DOOR).listFiles();
        assertEquals(1, snapshots.length);
        assertTrue(snapshots[0].getName().endsWith(".jpg"));
        File[] clips = Paths.getRecordingDirectory(monitor, R.string.app_suffix, FRONT_DOOR).listFiles();
        assertEquals(1, clips.length);
        // A 1.5 s recording has to come to more than 10000 bytes.
        assertTrue(clips[0].length() > 10000);

        // The line id is read before Exit, with -1 when the intent lacks it, so the session can be
        // checked after the screen closes.
        int line = monitor.getIntent().getIntExtra("line.id", -1);
        StartApp.user("Exit");
        Activity home = StartApp.follow(5000);
        assertTrue(home instanceof HomeActivity);
        assertFalse(C2CHandle.getInstance().isMediaSessionAlive(line));
        assertNotNull(PeerManager.getInstance(home).getPeers()[0].getThumbnail());
    }

    @Test
    public void wrongPasswordAndOfflineCameraShowTheConnectFailure() throws Exception {
        Activity home = open("JC1002ABCDEFGHJKLMNP@reg.jalacam.lo", "wrong", "Garden");
        // The message is Connect_Fail, the code in parentheses, a newline, then the reason text.
        assertTrue(StartApp.shows(home.getString(R.string.Connect_Fail) + " (-2)\n" + home.getString(R.string.Unauthorized)));

        // open starts a new process, so Garage is the only saved peer when it is tapped.
        home = open("JC1003ABCDEFGHJKLMNP@reg.jalacam.lo", "12345678", "Garage");
        assertTrue(StartApp.shows(home.getString(R.string.Connect_Fail) + " (-120)\n" + home.getString(R.string.Camera_Offline)));
    }
}

/*
 * Robolectric tests that drive the app through StartApp's simulated user actions and check what
 * the main service leaves behind: the registered account in the Info tab and in the service
 * notification, the notification type each StandInCamera is given, how alerts open a live view,
 * server and notification-type switching, and quitting. Most tests begin with start, which saves
 * two cameras and a notification type before the home screen opens, so the service sees them on
 * its first run. notificationText reads back the text of the service notification for the
 * assertions.
 */
package com.norvevia.jalacam.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.bronci.jalacam.stubs.ShadowC2CHandle;
import com.bronci.jalacam.stubs.StandInCamera;
import com.norvevia.common.AppPreference;
import com.norvevia.common.AppStorage;
import com.norvevia.common.AppUtils;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.C2CAccount;
import com.norvevia.jalacam.std.setup.CallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * Peer IDs of the two saved cameras; the switching test expects the part after @ to be
     * replaced by the new server's host.
     */
    private static final String FRONT_DOOR = "JC1001ABCDEFGHJKLMNP@reg.jalacam.lo";
    private static final String GARDEN = "JC1002ABCDEFGHJKLMNP@reg.jalacam.lo";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads EXTRA_TEXT of the notification posted under Application.NOTIFY_ID_SERVICE; it throws a
     * NullPointerException if no such notification or text exists.
     */
    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Application.NOTIFY_ID_SERVICE);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A new start with two saved cameras and the given notification type. */
    private void start(int notificationType) throws Exception {
        StartApp.newProcess();
        PeerManager.getInstance(app).insert(new Peer(FRONT_DOOR, "admin", "12345678", "Front door", ""));
        // Keeps the two inserts in separate milliseconds, as PeerListTest does for PeerManager.
        Thread.sleep(5);
        PeerManager.getInstance(app).insert(new Peer(GARDEN, "admin", "garden22", "Garden", ""));
        // Stored before the home screen opens so the first registration already uses it; 1 leads
        // to C2C notifications and 0 to Google ones in the tests below.
        AppPreference.setNotificationType(app, notificationType);
        StartApp.home();
        // Gives registration and the camera setup time to finish before any assertion.
        StartApp.settle(1500);
    }

    @Test
    public void registrationShowsTheAccountAndItsStateInTheInfoTabAndTheNotification() throws Exception {
        Activity home = StartApp.home();
        StartApp.settle(300);
        StartApp.user("Info");
        TextView account = (TextView) home.findViewById(R.id.info_reg_acc);
        // The Info tab shows only the part of the registered peer ID before @.
        assertEquals(ShadowC2CHandle.getRegisteredPeerId().split("@")[0], account.getText().toString());
        assertEquals(app.getString(R.string.Register_Done), notificationText());
        // the account and its password stay in the app's own files, not in the shared Downloads
        String[] shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
        // list() returns null when the Downloads directory does not exist, which also counts as
        // nothing written there.
        assertTrue(shared == null || shared.length == 0);

        // a stored account whose password the server does not know
        StartApp.newProcess();
        // Writes an account with the registered name but the password "wrong" to the app's
        // register data file, so the next start logs in with it and fails.
        AppStorage.saveC2CRegisterData(AppStorage.getC2CRegisterDataFile(app, app.getString(R.string.app_suffix), MainService.REGISTER_DATA_KEY),
                new C2CAccount(account.getText().toString(), "wrong"));
        home = StartApp.home();
        StartApp.settle(300);
        StartApp.user("Info");
        assertTrue(StartApp.shows(app.getString(R.string.Offline)));
        // The expected text joins Register_Fail, Unauthorized and the code in brackets.
        assertEquals(app.getString(R.string.Register_Fail) + ", " + app.getString(R.string.Unauthorized) + " (2)", notificationText());
    }

    @Test
    public void camerasGetC2CNotificationsAfterRegistration() throws Exception {
        start(1);
        assertEquals(1, StandInCamera.find(FRONT_DOOR).notifyType);
        assertEquals(1, StandInCamera.find(GARDEN).notifyType);
        assertTrue(Application.isSetNotificationPeerId(app, GARDEN));
    }

    @Test
    public void camerasGetGoogleNotificationsWithATokenAndLoseThemWhenDeleted() throws Exception {
        // Tokens are saved before start so that type 0 has tokens to hand to the cameras.
        AppPreference.saveGcmTokens(app, new String[] {"token-1", "token-2"});
        start(0);
        assertEquals(0, StandInCamera.find(FRONT_DOOR).notifyType);
        assertEquals(0, StandInCamera.find(GARDEN).notifyType);

        // Delete, select Garden, Delete, then Delete again to confirm, the same sequence
        // PeerListTest uses.
        StartApp.user("Delete");
        StartApp.user("Garden");
        StartApp.user("Delete");
        StartApp.user("Delete");
        StartApp.settle(300);
        // The deleted camera ends at -1 while the remaining one keeps 0.
        assertEquals(-1, StandInCamera.find(GARDEN).notifyType);
        assertEquals(0, StandInCamera.find(FRONT_DOOR).notifyType);
    }

    @Test
    public void anAlertOpensTheCameraLiveViewAndIsIgnoredWhileOneIsOpen() throws Exception {
        start(1);
        StartApp.user("alert:" + FRONT_DOOR);
        assertTrue(StartApp.follow(3000) instanceof CallbackActivity);
        assertTrue(StartApp.shows("Motion detected\n\n" + app.getString(R.string.Would_you_like_to_connect_to_the_device)));
        StartApp.user(app.getString(R.string.OK));
        Activity monitor = StartApp.follow(10000);
        assertTrue(monitor instanceof MonitorActivity);
        // The streaming placeholder is gone, so the live view has started.
        assertFalse(StartApp.shows(app.getString(R.string.StreamingDot3)));
        assertEquals(FRONT_DOOR, ((Peer) monitor.getIntent().getParcelableExtra("peer")).getPeerId());

        // A second alert while the live view is open must not replace it with a new
        // CallbackActivity.
        StartApp.user("alert:" + GARDEN);
        assertTrue(StartApp.follow(1000) instanceof MonitorActivity);
    }

    @Test
    public void switchingTheServerKeepsTheAccountAndSwitchingTheNotificationTypeSetsThemAgain() throws Exception {
        start(1);
        String before = ShadowC2CHandle.getRegisteredPeerId();
        StartApp.user("Info");
        StartApp.user("info_srv_change");
        StartApp.user("Local server 2");
        StartApp.user(app.getString(R.string.OK));
        StartApp.settle(3000);
        assertEquals(before.replace("@reg.jalacam.lo", "@127.0.0.2"), ShadowC2CHandle.getRegisteredPeerId());
        assertEquals(1, AppPreference.getNotificationType(app));

        AppPreference.saveGcmTokens(app, new String[] {"token-1", "token-2"});
        StartApp.user("info_notification_change");
        StartApp.user("Google Notification Service");
        StartApp.user(app.getString(R.string.OK));
        StartApp.settle(4000);
        assertEquals(0, StandInCamera.find(FRONT_DOOR).notifyType);
        assertEquals(0, StandInCamera.find(GARDEN).notifyType);
    }

    @Test
    public void quitAsksThenStopsTheServiceAndClosesTheApp() throws Exception {
        StartApp.home();
        StartApp.user("BACK");
        assertTrue(StartApp.shows(app.getString(R.string.sentence_quit_msg)));
        StartApp.user(app.getString(R.string.OK));
        StartApp.settle(300);
        // No activity is left on top once the app has closed.
        assertNull(StartApp.top());
        assertFalse(AppUtils.isServiceRunning(app, MainService.class));
    }
}

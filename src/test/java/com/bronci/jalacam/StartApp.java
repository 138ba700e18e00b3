package com.bronci.jalacam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bronci.jalacam.stubs.ShadowC2CHandle;
import com.bronci.jalacam.stubs.ShadowNativeAudioStream;
import com.bronci.jalacam.stubs.StandInPlayServices;
import com.bronci.jalacam.stubs.StandInQRCamera;
import com.bronci.jalacam.stubs.StandInWiFi;
import com.bronci.jalacam.stubs.StandInCamera;
import com.drabelix.easyicam.DatabaseManager;
import com.drabelix.easyicam.MainActivity;
import com.drabelix.wrapper.AVAPIsWrapper;
import com.norvevia.common.view.StreamView;
import com.norvevia.gcm.GcmTokenObtainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the host's part for the app under Robolectric. It takes the launcher activity
 * named by -Dlauncher (welcome or splash) from the manifest and runs it; it starts the activities
 * and services the app asks for, as the system would, and brings back the one below when an
 * activity finishes. -Duser="Add;Enter manually;config_peer_id=JC1001ABCDEFGHJKLMNP@reg.jalacam.lo;OK" plays a user:
 * each step taps what shows that text (or has that id), picks that entry of a shown drop-down, or
 * types into the field with that id; BACK presses Back, WAIT waits 3 s, wifi:&lt;ssid&gt;=&lt;key&gt;
 * joins that network in the phone's Wi-Fi settings, alert:&lt;peer id&gt; has that stand-in camera raise an alert, and
 * qr:&lt;peer id&gt; holds that stand-in camera before the screen (it reads a QR code shown there). At
 * the end it prints what the screen shows and saves it as target/start-&lt;launcher&gt;.png.
 * -Dplayservices=true gives the phone Google Play services ({@link StandInPlayServices}).
 * Run: mvn -q test -Dtest=StartApp -Dlauncher=welcome
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Keyed by class name: one running instance per service class, as on a device.
     */
    private static final Map<String, ServiceController<? extends Service>> sServices = new LinkedHashMap<>();
    /**
     * sStack and sRequests run in parallel; index i of both is one activity and must be added and
     * removed together.
     */
    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();
    /**
     * The request code each activity was started with; -1 means no result is due.
     */
    private static final List<Integer> sRequests = new ArrayList<>();
    /**
     * Time up to which the main looper has been advanced.
     */
    private static long sClock = System.currentTimeMillis();

    @Test
    public void start() throws Exception {
        String launcher = System.getProperty("launcher", "welcome");
        StandInPlayServices.installed = Boolean.getBoolean("playservices");
        if (launcher.equals("splash")) {
            // the phone as its user left it: the stand-in cameras but Front door saved in the drabelix program's database
            for (StandInCamera camera : StandInCamera.all()) {
                if (!camera.name.equals("Front door")) new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(camera.name, camera.peerId, "", "", camera.account, camera.password, 1, 0);
            }
            if (StandInPlayServices.installed) {
                // and the GCM tokens that the main app's Home had its service obtain: the drabelix program starts none
                Application app = RuntimeEnvironment.getApplication();
                // Only queues the start; host runs the service during follow.
                app.startService(new Intent(app, GcmTokenObtainService.class));
            }
        }
        launch(launcher);
        follow(10000);
        for (String step : System.getProperty("user", "").split(";")) {
            // An empty -Duser splits to one empty step, which is skipped, as are the steps between
            // ";;".
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                user(step);
                // Up to 3 s per step, less when another activity comes on top.
                follow(3000);
            }
        }
        settle(2000);
        print();
        save("target/start-" + launcher + ".png");
    }

    /** The app's statics as a new process has them: Robolectric keeps them from test to test. */
    private static final String[] STATICS = {
        "com.norvevia.c2c.C2CHandle.c2cHandle", "com.norvevia.common.c2c.C2CProcess.mC2CProcess",
        "com.norvevia.common.c2c.C2CCommander.mC2CCommander", "com.norvevia.common.PeerManager.mInstance",
        "com.norvevia.common.codec.MediaDecoder.mMediaDecoder", "com.norvevia.codec.MediaCodec.codecHandle",
        "com.norvevia.codec.VideoCodec.videoCodec", "com.norvevia.codec.VideoCodec.mediaCodecHandle",
        "com.norvevia.codec.AudioCodec.audioCodec", "com.norvevia.codec.AudioCodec.mediaCodecHandle",
        "com.norvevia.media.NativeAudioStream.mInstance", "com.norvevia.ntilmpeg.mp4.extras.MP4Context.mMP4Context",
        "com.norvevia.jalacam.std.MonitorActivity.mAudioStream", "com.norvevia.jalacam.std.setup.CallbackActivity.mDialog",
        "com.norvevia.jalacam.utils.VideoRecordingTask.mMP4Context", "com.drabelix.wrapper.AVAPIsWrapper.mC2CProcess",
    };

    /**
     * Starts the app as a new process: its statics and its native libraries as first loaded, no
     * services, no activities.
     */
    public static void newProcess() throws Exception {
        sClock = System.currentTimeMillis();
        for (String field : STATICS) {
            int dot = field.lastIndexOf('.');
            // Class name is everything before the last dot, the field everything after it; each is
            // set to null.
            ReflectionHelpers.setStaticField(Class.forName(field.substring(0, dot)), field.substring(dot + 1), null);
        }
        ReflectionHelpers.setStaticField(Class.forName("com.norvevia.app.audio.PhoneAudio"), "m_calledLooperAlready", false);
        ReflectionHelpers.setStaticField(Class.forName("com.norvevia.jalacam.std.Application"), "mNotifyEnable", true);
        ReflectionHelpers.setStaticField(Class.forName("com.norvevia.jalacam.utils.VideoRecordingTask"), "mVideoRecordingTaskSet", new HashSet<>());
        ReflectionHelpers.setStaticField(MainActivity.class, "CameraList", new ArrayList<>());
        ReflectionHelpers.setStaticField(MainActivity.class, "DeviceList", new ArrayList<>());
        ReflectionHelpers.setStaticField(MainActivity.class, "nShowMessageCount", 0);
        ReflectionHelpers.setStaticField(AVAPIsWrapper.class, "cameraNum", 0);
        ReflectionHelpers.setStaticField(AVAPIsWrapper.class, "nServType", -1);
        ReflectionHelpers.setStaticField(AVAPIsWrapper.class, "cameraList", new LinkedList<>());
        ReflectionHelpers.setStaticField(AVAPIsWrapper.class, "mStartConnect", false); // ends the old process's connect wait
        // Gives the old run's threads 200 ms to see these values before the stubs below are reset.
        Thread.sleep(200);
        ShadowC2CHandle.reset();
        ShadowNativeAudioStream.reset();
        StandInWiFi.install();
        sServices.clear();
        // With sServices just cleared, this reports no running services.
        running();
        sStack.clear();
        sRequests.clear();
    }

    /** Starts the launcher activity whose name begins with the given word, in a new process. */
    public static Activity launch(String word) throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            // Matches the lower-cased simple class name by prefix; the first in PackageManager
            // order wins.
            if (name.substring(name.lastIndexOf('.') + 1).toLowerCase().startsWith(word)) {
                // -1: the launcher owes no result.
                start(main.setClassName(app, name), -1);
                return top();
            }
        }
        throw new IllegalArgumentException("no launcher " + word);
    }

    /** Starts the main app and goes on to Home as its user does (closing the Play services note). */
    public static Activity home() throws Exception {
        launch("welcome");
        follow(10000);
        user("OK");
        return top();
    }

    /** The activity on top. */
    public static Activity top() {
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
    }

    /** Starts an activity over the current one, as the system does for an intent. */
    private static void start(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Turned before setup, so the activity is created in its manifest orientation.
        turn(intent.getComponent());
        ActivityController<? extends Activity> below = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
        if (below != null) {
            // As on a device: the one below pauses, the new one comes up, and only then does the
            // one below stop.
            below.pause();
        }
        sStack.add(Robolectric.buildActivity(cls, intent).setup());
        sRequests.add(requestCode);
        if (below != null) {
            below.stop();
        }
    }

    /**
     * Runs what the app has asked of the system for the given time, or until another activity
     * comes on top: services, the main looper, started and finished activities.
     */
    public static Activity follow(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Activity first = top();
        // Compared by identity: any new top ends the wait early.
        while (System.currentTimeMillis() < end && top() == first) {
            host();
            Thread.sleep(20);
        }
        host();
        return top();
    }

    /** One round of the host's work. */
    public static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's clock goes on as the real one does
        long now = System.currentTimeMillis();
        // Math.max keeps the looper from being asked to go back when the clock reads earlier than
        // sClock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - sClock)));
        sClock = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = sServices.get(name);
            if (service == null) {
                // onCreate runs only for the first start; later starts reuse the controller.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                sServices.put(name, service);
                running();
            }
            // Always flags 0 and startId 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = sServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                running();
            }
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            // Drops the same start from the plain started-activity queue so the two stay in step.
            shadowOf(app).getNextStartedActivity();
            // requestPermissions shows up as an activity start carrying the requested names in
            // this extra.
            String[] permissions = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (permissions != null) {
                // the user allows what the app asks for
                shadowOf(app).grantPermissions(permissions);
                // new int[n] is all 0, which is PERMISSION_GRANTED.
                top().onRequestPermissionsResult(next.requestCode, permissions, new int[permissions.length]);
            }
            else if (next.intent.getComponent() != null) {
                // Only explicit intents start an activity here; implicit ones are printed.
                start(next.intent, next.requestCode);
            }
            else {
                System.out.println("(outside the app: " + next.intent + ")");
            }
        }
        // Walks from the top down, so removing index i leaves the lower indices still to visit in
        // place.
        for (int i = sStack.size() - 1; i >= 0; i--) {
            Activity activity = sStack.get(i).get();
            // isDestroyed keeps an activity from being closed twice.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                finish(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes a finished activity; when it was on top, the one below comes back with its result. */
    private static void finish(int i) throws Exception {
        ActivityController<? extends Activity> closed = sStack.remove(i);
        int requestCode = sRequests.remove(i);
        // Only when the closed one was on top does the one below come back; one closed lower down
        // is just removed.
        if (i == sStack.size() && i > 0) {
            ActivityController<? extends Activity> below = sStack.get(i - 1);
            closed.pause();
            if (requestCode >= 0) {
                ShadowActivity result = shadowOf(closed.get());
                // The result arrives before the one below restarts, as on a device.
                shadowOf(below.get()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultIntent());
            }
            // The screen turns back to the manifest orientation of the one below.
            if (turn(below.get().getComponentName())) {
                below.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            }
            if (!below.get().isFinishing()) { // one that finished on the result does not come back
                below.restart().resume();
            }
        }
        // Activities below the top were already paused and stopped when covered, so only the top
        // one is paused above.
        closed.stop().destroy();
    }

    /** Turns the screen as the activity asks in the manifest; true when it turned. */
    private static boolean turn(ComponentName activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int before = app.getResources().getConfiguration().orientation;
        int orientation = app.getPackageManager().getActivityInfo(activity, 0).screenOrientation;
        // Anything but landscape, including unspecified, turns to portrait.
        RuntimeEnvironment.setQualifiers(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
        return app.getResources().getConfiguration().orientation != before;
    }

    /** Tells the activity manager which services run. */
    private static void running() {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String each : sServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, each);
            running.add(info);
        }
        // So the app's query of running services sees what the host runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Waits for the app's background work, running the host meanwhile. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host();
            Thread.sleep(20);
        }
        host();
    }

    /** The window in front: a showing dialog, else the top activity's. */
    private static View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; an earlier one still showing is not seen.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /**
     * One user step: "text" taps what shows it (or the view with that id) or picks it in a shown
     * drop-down, "id=text" types.
     */
    public static void user(String step) throws Exception {
        // A wifi: step must contain '=', or substring(5, -1) throws.
        int eq = step.indexOf('=');
        if (step.equals("BACK")) {
            top().onBackPressed();
        }
        else if (step.equals("WAIT")) {
            settle(3000);
        }
        else if (step.startsWith("alert:")) {
            // not the user: the stand-in camera with that peer id raises an alert
            ShadowC2CHandle.alert(step.substring(6), "Motion detected");
        }
        else if (step.startsWith("qr:")) {
            // not the user: the user holds that stand-in camera before the screen, and it reads what it shows
            StandInQRCamera.see(step.substring(3), front());
        }
        else if (step.startsWith("wifi:")) {
            // the user leaves the app, joins that network (wifi:ssid=key) in the phone's Wi-Fi settings, and comes back
            ActivityController<? extends Activity> app = sStack.get(sStack.size() - 1);
            app.pause().stop();
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = "\"" + step.substring(5, eq) + "\"";
            network.preSharedKey = "\"" + step.substring(eq + 1) + "\"";
            wifi.enableNetwork(wifi.addNetwork(network), true);
            wifi.reconnect();
            app.restart().resume();
        }
        else if (pick(front(), step)) {
            // the user opened a shown drop-down and picked that entry
        }
        else if (eq > 0) {
            // The id must name an EditText, or the cast throws.
            EditText field = (EditText) find(front(), step.substring(0, eq));
            field.setText(step.substring(eq + 1));
        }
        else {
            View view = find(front(), step);
            ViewParent parent = view.getParent();
            // a tap on a text lands on the nearest clickable view around it, or on its list row
            while (!view.isClickable() && parent instanceof View && !(parent instanceof AdapterView)) {
                view = (View) parent;
                parent = view.getParent();
            }
            if (!view.isClickable() && parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            else {
                view.performClick();
            }
        }
        host();
    }

    /** Selects the entry with that text in a shown drop-down, as the user picks it from its open list. */
    private static boolean pick(View root, String entry) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static View find(View root, String key) {
        List<View> views = new ArrayList<>();
        all(root, views);
        View found = null;
        for (View view : views) {
            // && binds tighter than ||; getId() > 0 leaves out views with no id.
            if (view instanceof TextView && key.contentEquals(((TextView) view).getText())
                    || key.contentEquals(String.valueOf(view.getContentDescription()))
                    || view.getId() > 0 && key.equals(idName(view))) {
                // A clickable match wins at once; otherwise the first match in tree order.
                if (view.isClickable()) {
                    return view;
                }
                found = found == null ? view : found;
            }
        }
        if (found != null) {
            return found;
        }
        throw new IllegalArgumentException("nothing shows " + key + " in " + texts(root));
    }

    /** The first shown view of a class in a window. */
    public static View find(View root, Class<?> cls) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            if (cls.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static void all(View view, List<View> views) {
        // A hidden view and its whole subtree are left out; isShown also needs every ancestor
        // visible.
        if (!view.isShown()) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Prints what the screen shows: the top activity, a dialog over it, the last toast. */
    public static void print() {
        if (top() == null) {
            System.out.println("== the app is closed");
            return;
        }
        System.out.println("== " + top().getClass().getName());
        for (String text : texts(top().getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        // Same object only when no dialog shows.
        if (front() != top().getWindow().getDecorView()) {
            System.out.println("== dialog");
            for (String text : texts(front())) {
                System.out.println("  " + text);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts that a window shows. */
    public static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        all(root, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** Whether the screen in front shows the text. */
    public static boolean shows(String text) {
        return texts(front()).contains(text);
    }

    /**
     * Saves the screen as a PNG, as the display shows it: a live-view surface's picture in its
     * place, a showing dialog in the middle.
     */
    public static void save(String path) throws Exception {
        if (top() == null) {
            return;
        }
        View root = top().getWindow().getDecorView();
        // Needs a laid-out decor view: createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            if (view instanceof StreamView && ((StreamView) view).getBitmap() != null) {
                // A surface's picture is not drawn by View.draw, so the kept frame is laid over it
                // as foreground.
                view.setForeground(new BitmapDrawable(view.getResources(), ((StreamView) view).getBitmap()));
            }
        }
        root.draw(canvas);
        for (View view : views) {
            if (view instanceof StreamView) {
                // Removed again so saving leaves the views as found.
                view.setForeground(null);
            }
        }
        View dialog = front();
        if (dialog != root) {
            // Centres the dialog: a 900x600 dialog on a 1080x1920 screen is drawn at (90, 660).
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless; the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}

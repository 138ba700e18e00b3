package com.bronci.jalacam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the host's part for the app under Robolectric. It takes the launcher activity
 * named by -Dlauncher (welcome or splash) from the manifest, runs it, starts what it starts as the
 * system would, prints what the screen shows and saves it as target/start-&lt;launcher&gt;.png.
 * Run: mvn -q test -Dtest=StartApp -Dlauncher=welcome
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final Map<String, ServiceController<? extends Service>> sServices = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        String launcher = System.getProperty("launcher", "welcome");
        Activity screen = follow(launch(launcher), 10000);
        print(screen);
        save(screen, "target/start-" + launcher + ".png");
    }

    /** Starts the launcher activity whose name begins with the given word. */
    public static Activity launch(String word) throws Exception {
        sServices.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            if (name.substring(name.lastIndexOf('.') + 1).toLowerCase().startsWith(word)) {
                return start(main.setClassName(app, name));
            }
        }
        throw new IllegalArgumentException("no launcher " + word);
    }

    /** Starts an activity as the system does for an intent. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        host();
        return activity;
    }

    /**
     * Runs what the app has asked of the system until the next activity opens (or the time is up):
     * the services it starts, its main looper and the activities it starts.
     */
    public static Activity follow(Activity current, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Application app = RuntimeEnvironment.getApplication();
        while (System.currentTimeMillis() < end) {
            host();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return start(next);
            }
            Thread.sleep(50);
        }
        return current;
    }

    /** Starts the requested services and idles the main looper. */
    public static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = sServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                sServices.put(name, service);
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                for (String each : sServices.keySet()) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, each);
                    running.add(info);
                }
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background work, running the main looper meanwhile. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host();
            Thread.sleep(20);
        }
        host();
    }

    /** Prints the texts that the screen shows. */
    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>())) {
            System.out.println("  " + text);
        }
    }

    /** Whether the screen shows the text. */
    public static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains(text);
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Saves the screen as a PNG. */
    public static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}

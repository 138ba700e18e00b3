/*
 * Runs as the application object and registers itself for activity lifecycle callbacks, so a
 * static flag, read through isNotificationProcess, turns false when a MonitorActivity is created
 * and true when one is destroyed. It also keeps the set of peer ids flagged for notification in
 * the private "notify.setting" preferences under key "peer", and offers helpers that start or
 * finish an activity with paired slide animations.
 */
package com.norvevia.jalacam.std;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.bronci.jalacam.R;

import java.util.HashSet;
import java.util.Set;

public class Application extends MultiDexApplication implements android.app.Application.ActivityLifecycleCallbacks
{
    public static final String TAG = Application.class.getSimpleName();

    public static final int NOTIFY_ID_SERVICE = 32769;
    public static final int NOTIFY_ID_SERVICE_ALERT = 32770;

    /**
     * Static, so one value is shared by every caller in the process; it starts true and changes
     * only through setNotificationProcess and the MonitorActivity lifecycle hooks.
     */
    private static boolean mNotifyEnable = true;

    @Override
    public void onCreate()
    {
        super.onCreate();

        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isNotificationProcess()
    {
        return mNotifyEnable;
    }

    /**
     * classname is used only in the log lines.
     */
    public static void setNotificationProcess(boolean enable,String classname)
    {
        Application.mNotifyEnable = enable;
        Log.e(TAG,"setNotificationProcess classname = "+classname);
        Log.e(TAG,"setNotificationProcess enable = "+enable);
    }

    /**
     * Returns true only when the stored set exists and holds an element equal to peer; a missing
     * set means no peer is flagged.
     */
    public static boolean isSetNotificationPeerId(Context context,String peer)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notify.setting",Context.MODE_PRIVATE);
        Set<String> peerList = sharedPreferences.getStringSet("peer",null);
        if (peerList == null)
            return false;

        for (String tmp:peerList)
        {
            if (tmp.equals(peer))
                return true;
        }
        return false;
    }

    /**
     * Three cases: no stored set with enable creates a one-element set; an existing set is copied,
     * changed and written back, even when the add or remove changes nothing; no set with disable
     * writes nothing and returns false. Otherwise the result is the synchronous success flag from
     * commit().
     */
    public static boolean setNotificationPeerId(Context context, String peer, boolean enable)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notify.setting",Context.MODE_PRIVATE);
        Set<String> peerList = sharedPreferences.getStringSet("peer",null);

        if ((peerList == null) && enable)
        {
            peerList = new HashSet<>();
            peerList.add(peer);

            return sharedPreferences.edit().putStringSet("peer",peerList).commit();
        }
        else if (peerList != null)
        {
            // the set returned by getStringSet must not be modified in place
            peerList = new HashSet<>(peerList);
            if (enable)
                peerList.add(peer);
            else
                peerList.remove(peer);

            return sharedPreferences.edit().putStringSet("peer",peerList).commit();
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if(activity instanceof MonitorActivity)
        {
            Application.mNotifyEnable = false;
        }
        Log.e(TAG,"onActivityCreated mNotifyEnable = "+mNotifyEnable);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if(activity instanceof MonitorActivity)
        {
            Application.mNotifyEnable = true;
        }
        Log.e(TAG,"onActivityDestroyed mNotifyEnable = "+mNotifyEnable);
    }

    /**
     * overridePendingTransition is called right after startActivity so the slide applies to this
     * transition; forward starts use the right-moving pair and finishes the left-moving pair, and
     * the Inverse variants swap them.
     */
    public static void startActivityWithAnime(Activity activity,Intent intent)
    {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public static void startActivityWithInverseAnime(Activity activity,Intent intent)
    {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public static void finishActivityWithAnime(Activity activity)
    {
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public static void finishActivityWithInverseAnime(Activity activity)
    {
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }
}

/*
 * Persists app settings in one private SharedPreferences file, named by this class's simple name,
 * which every method opens afresh. It stores a single push token, an indexed list of tokens, a
 * device-support flag, a server list index and a notification type. Writers use commit(), so they
 * block until the write ends and return whether it succeeded. Readers return fixed defaults (empty
 * string, 0, false or null) when a key was never written. The single-token key and the indexed
 * list keys are separate entries, so saving one leaves the other untouched.
 */
package com.norvevia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

public class AppPreference
{
    private static final String TAG = AppPreference.class.getSimpleName();

    public static String readGcmToken(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);

        // Returns the empty string until saveGcmToken has stored a value; this key is distinct
        // from the gcm.token.N keys written by saveGcmTokens.
        return pref.getString("gcm.token", "");
    }

    public static boolean saveGcmToken(Context context, String tokenString)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString("gcm.token", tokenString);

        // commit() writes synchronously and reports success, so the caller can react to a failed
        // save; a failure is also logged below.
        boolean result = editor.commit();

        if (!result)
        {
            Log.e(TAG, "save gcm token fail");
        }

        return result;
    }

    public static boolean isGcmTokensSaved(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);

        // Saving an empty array stores count 0, so it reads as not saved here, matching
        // readGcmTokens returning null in that case.
        return pref.getInt("gcm.token.count", 0) != 0;
    }

    public static String[] readGcmTokens(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);

        // The count entry decides how many indexed keys are read, so keys left from an earlier,
        // longer list are ignored; for count 3 the keys gcm.token.0 to gcm.token.2 are read.
        int count = pref.getInt("gcm.token.count", 0);

        if (count == 0)
        {
            return null;
        }

        String[] tokens = new String[count];

        for (int i = 0; i < count; i++)
        {
            String key = "gcm.token." + i;
            // An index with no stored entry yields the empty string rather than null.
            tokens[i] = pref.getString(key, "");
        }

        return tokens;
    }

    public static boolean saveGcmTokens(Context context, String[] tokens)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // A null array throws NullPointerException here before anything is committed; edits only
        // take effect together at the commit below.
        editor.putInt("gcm.token.count", tokens.length);

        // Saving a shorter list than before overwrites only the first entries, and the new count
        // keeps the stale higher-index keys from being read.
        for (int i = 0; i < tokens.length; i++)
        {
            String key = "gcm.token." + i;
            String value = tokens[i];
            editor.putString(key, value);
        }

        boolean result = editor.commit();

        if (!result)
        {
            Log.e(TAG, "save gcm tokens fail");
        }

        return result;
    }

    public static boolean isGcmDeviceSupported(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);
        return pref.getBoolean("gcm.device.support", false);
    }

    public static boolean setGcmDeviceSupported(Context context, boolean supported)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("gcm.device.support", supported);

        return editor.commit();
    }

    public static int readServerListIndex(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);

        // Defaults to 0 when no index was saved; the stored value is returned as is, with no range
        // check against any list.
        return pref.getInt("server.index", 0);
    }

    public static boolean saveServerListIndex(Context context, int index)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("server.index", index);

        boolean result = editor.commit();

        if (!result)
        {
            Log.e(TAG, "save server list fail");
        }

        return result;
    }

    public static boolean setNotificationType(Context context, int type)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("notification.type", type);

        return editor.commit();
    }

    public static int getNotificationType(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(AppPreference.class.getSimpleName(),
            Context.MODE_PRIVATE);

        // Returns 0 until setNotificationType has stored a value.
        return pref.getInt("notification.type", 0);
    }
}

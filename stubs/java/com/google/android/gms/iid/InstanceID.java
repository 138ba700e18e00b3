// Stand-in for Google's GCM client library (com.google.android.gms:play-services-gcm), which no
// reachable registry serves. Only the members the app uses are here.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Offline instance id: a random id made once and kept in SharedPreferences. A token is derived
 * from that id, the authorized entity (sender) and the scope, so it stays the same for the
 * install. Nothing goes over the network.
 */
public class InstanceID {
    private static final String PREFS = "com.google.android.gms.appid";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Play services fetches the token over the network; this stub derives it locally.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = pref.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        return id + ":" + UUID.nameUUIDFromBytes((id + "|" + authorizedEntity + "|" + scope).getBytes("UTF-8"));
    }
}

package com.norvevia.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.bronci.jalacam.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norvevia.common.AppPreference;

import java.io.IOException;

/**
 * Obtains one GCM token per registration server, in the order of R.array.RegServerList, and saves
 * them with AppPreference.saveGcmTokens. The server entry is the sender the token is asked for.
 * When any token fails nothing is saved, so HomeActivity starts the service again next time.
 */
public class GcmTokenObtainService extends IntentService {
    private static final String TAG = GcmTokenObtainService.class.getSimpleName();

    public GcmTokenObtainService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] servers = getResources().getStringArray(R.array.RegServerList);
        // tokens[i] belongs to servers[i]; that order is the order saved.
        String[] tokens = new String[servers.length];
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            for (int i = 0; i < servers.length; i++) {
                // Blocks on the network; IntentService runs this on its worker thread.
                tokens[i] = instanceID.getToken(servers[i], GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            }
        } catch (IOException e) {
            Log.e(TAG, "get GCM token fail", e);
            // Returns before saving, so a partial set is never stored and the device is not marked
            // supported.
            return;
        }
        AppPreference.saveGcmTokens(this, tokens);
        AppPreference.setGcmDeviceSupported(this, true);
        Log.d(TAG, "saved " + tokens.length + " GCM tokens");
    }
}

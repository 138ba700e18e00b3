/*
 * Runs GcmTokenObtainService's intent handler once and checks that one GCM token is saved per
 * entry in RegServerList, with distinct tokens.
 */
package com.norvevia.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;

import com.bronci.jalacam.R;
import com.norvevia.common.AppPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTokenObtainServiceTest {

    @Test
    public void savesOneTokenPerRegistrationServer() {
        Context app = RuntimeEnvironment.getApplication();
        // onHandleIntent is called directly on a created service, with an empty Intent, so the
        // work runs on the test thread.
        Robolectric.buildService(GcmTokenObtainService.class).create().get().onHandleIntent(new Intent());

        String[] tokens = AppPreference.readGcmTokens(app);
        assertEquals(app.getResources().getStringArray(R.array.RegServerList).length, tokens.length);
        // The first two tokens must differ, so the check relies on RegServerList having at least
        // two entries.
        assertNotEquals(tokens[0], tokens[1]);
    }
}

// Stand-in for Google's GCM client library (com.google.android.gms:play-services-gcm), which no
// reachable registry serves. Only the members the app uses are here.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of a token for GCM messages. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

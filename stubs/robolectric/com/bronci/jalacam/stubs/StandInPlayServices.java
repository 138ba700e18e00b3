package com.bronci.jalacam.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Google Play services on the phone (a host), as a shadow of
 * {@link GoogleApiAvailability}: while {@link #installed} (StartApp's -Dplayservices=true), Play
 * services is there and up to date (SUCCESS); otherwise the library answers as on a phone without
 * it. The GCM tokens then come from the InstanceID stand-in in stubs/java.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class StandInPlayServices {

    /** Whether the phone has Play services; none after each test (through {@link StandIns}). */
    public static boolean installed;

    @RealObject
    private GoogleApiAvailability mRealApi;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // While installed, SUCCESS is a fixed answer, unlike the library, which checks the Play
        // services package on the device.
        return installed ? ConnectionResult.SUCCESS : reflector(Library.class, mRealApi).isGooglePlayServicesAvailable(context);
    }

    @ForType(GoogleApiAvailability.class)
    private interface Library {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }
}

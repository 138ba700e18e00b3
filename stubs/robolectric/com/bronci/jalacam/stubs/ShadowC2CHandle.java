package com.bronci.jalacam.stubs;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CInitInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native C2C network library (libntil-android-c2c) behind {@link C2CHandle}, as a
 * Robolectric shadow of its native methods. It plays the registration server too: accounts are
 * issued by {@code _getRegistrationUID}/{@code _getRegistrationPassword}, and a register request
 * succeeds only on a loopback server with the password issued for that account.
 * Events reach the app as the library sends them: on a thread of their own, after the call that
 * caused them has returned.
 */
@Implements(value = C2CHandle.class, isInAndroidSdk = false)
public class ShadowC2CHandle {

    public static final String VERSION = "stand-in 1.0";

    private static ScheduledExecutorService sNative;
    private static boolean sInitialized;
    private static boolean sRegistered;
    private static String sPeerId;

    @RealObject
    private C2CHandle mRealHandle;

    @Resetter
    public static void reset() {
        if (sNative != null) {
            sNative.shutdownNow();
        }
        sNative = null;
        sInitialized = false;
        sRegistered = false;
        sPeerId = null;
    }

    /** The peer id the phone registered under, or null while it is not registered. */
    public static String getRegisteredPeerId() {
        return sPeerId;
    }

    @Implementation
    protected String getVersionString() {
        return VERSION;
    }

    @Implementation
    protected int _initialize2(C2CInitInfo initInfo) {
        if (sInitialized) {
            return -1;
        }
        sInitialized = true;
        sNative = Executors.newSingleThreadScheduledExecutor();
        return 0;
    }

    @Implementation
    protected int _deInitialize() {
        sInitialized = false;
        sRegistered = false;
        sPeerId = null;
        return 0;
    }

    @Implementation
    protected String _getRegistrationUID(String suffix, String domain) {
        return suffix + (100000 + new Random().nextInt(900000)) + "@" + domain;
    }

    @Implementation
    protected String _getRegistrationPassword(String uid) {
        return passwordOf(uid);
    }

    @Implementation
    protected int _startRegisterProcess(String server, String uid, String password) {
        if (!sInitialized) {
            return -1;
        }
        final String user = uid.split("@")[0];
        int reason = 0;
        if (!isLoopback(server)) {
            reason = 5; // server no response
        }
        else if (!passwordOf(user).equals(password)) {
            reason = 2; // unauthorized
        }
        final int fail = reason;
        sRegistered = false;
        callback(-1, 1, 0);
        sNative.schedule(new Runnable() {
            @Override
            public void run() {
                if (fail != 0) {
                    callback(-1, 4, fail);
                    return;
                }
                sRegistered = true;
                sPeerId = uid;
                callback(-1, 3, 0, uid, passwordOf(uid + "#token"));
            }
        }, 50, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Implementation
    public boolean isRegistrationDone() {
        return sRegistered;
    }

    /** Raises a protocol event, as the library does, after the current call has returned. */
    void callback(final int lineId, final int event, final int sub, final Object... data) {
        final C2CHandle handle = mRealHandle;
        sNative.schedule(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(handle, "ProtocolMessageCallback",
                        ClassParameter.from(int.class, lineId), ClassParameter.from(int.class, event),
                        ClassParameter.from(int.class, sub),
                        ClassParameter.from(Object[].class, data.length == 0 ? null : data));
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    private static boolean isLoopback(String server) {
        try {
            return InetAddress.getByName(server).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** The registration server's password for an account: a digest of it. */
    private static String passwordOf(String uid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uid.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

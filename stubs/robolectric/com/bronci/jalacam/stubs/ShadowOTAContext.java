package com.bronci.jalacam.stubs;

import com.norvevia.ota.OTAContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

/**
 * Stand-in for the native OTA library (libnorvevia-android-ota) behind {@link OTAContext}, and
 * the firmware server it asks: the server answers only at a loopback address, and knows the latest
 * firmware of each camera model. A download code names the model, the version and the account.
 */
@Implements(value = OTAContext.class, isInAndroidSdk = false)
public class ShadowOTAContext {

    /** The server's firmware: model, latest version, size in bytes, MD5. */
    private static final String[][] FIRMWARE = {{"JC-100", "1.1.0", "4194304", "5d41402abc4b2a76b9719d911017c592"}};

    @Implementation
    protected OTAContext.VersionInfo _getVersionInfo(String host, int port, String domain, String model, String account) {
        if (!reachable(host)) {
            return null;
        }
        OTAContext.VersionInfo info = new OTAContext.VersionInfo();
        String[] firmware = firmware(model);
        if (firmware == null) {
            ReflectionHelpers.setField(info, "state", -1);
            return info;
        }
        ReflectionHelpers.setField(info, "version", firmware[1]);
        ReflectionHelpers.setField(info, "size", firmware[2]);
        ReflectionHelpers.setField(info, "md5", firmware[3]);
        return info;
    }

    @Implementation
    protected String _getDownloadBinFileCode(String domain, String model, String account, String version) {
        String[] firmware = firmware(model);
        if (firmware == null || !firmware[1].equals(version)) {
            return null;
        }
        return "model=" + model + "&ver=" + version + "&acc=" + account + "@" + domain;
    }

    private static String[] firmware(String model) {
        for (String[] firmware : FIRMWARE) {
            if (firmware[0].equals(model)) {
                return firmware;
            }
        }
        return null;
    }

    private static boolean reachable(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }
}

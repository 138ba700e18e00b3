package com.bronci.jalacam.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Puts the stand-ins back to their first state after each test: Robolectric runs the resetters
 * of the shadows that a ShadowProvider names, not of those in robolectric.properties.
 */
public class StandIns implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowC2CHandle.reset();
        StandInCamera.reset();
        ShadowNativeAudioStream.reset();
        StandInWiFi.reset();
        StandInPlayServices.installed = false;
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

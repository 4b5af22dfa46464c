/*
 * One shared instance returns three lines of text: maker and model, the Android release with its
 * API level, and the build fingerprint. The values are read from Build on each call.
 */
package com.seltatra.commons.utils;

import android.os.Build;

/** The device and OS description shown in the OS-info dialog. */
public class DeviceInfoProvider {
    private static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    public static DeviceInfoProvider getInstance() {
        return INSTANCE;
    }

    public String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nBuild: " + Build.FINGERPRINT;
    }
}

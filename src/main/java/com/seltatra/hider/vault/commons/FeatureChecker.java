/*
 * Answers from the package manager whether the device declares fingerprint hardware, reading
 * nothing the app stores.
 */
package com.seltatra.hider.vault.commons;

import android.content.Context;
import android.content.pm.PackageManager;

/** Whether the device supports fingerprint unlock. */
public class FeatureChecker {
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}

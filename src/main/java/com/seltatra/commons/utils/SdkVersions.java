/*
 * Compares Build.VERSION.SDK_INT with fixed release codes: N is API 24, O is 26, Q is 29, S is 31
 * and UPSIDE_DOWN_CAKE is 34. Each check also holds on every later release.
 */
package com.seltatra.commons.utils;

import android.os.Build;

/** Checks of the running Android release. */
public class SdkVersions {
    public static boolean isAtLeastN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAtLeastU() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}

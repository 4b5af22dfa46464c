/*
 * Treats an app as a system app when it is preinstalled or is an update to a preinstalled app.
 */
package com.seltatra.gaia.helper.utils;

import android.content.pm.ApplicationInfo;

/** Package facts. */
public class PkgUtils {
    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}

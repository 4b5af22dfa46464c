package com.seltatra.gaia.helper.compat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Opens the system's battery-optimization settings. */
public class BatteryCompat {
    /** The list of all apps, or with forThisApp the system's request to exempt this app. */
    public static void openBatterySettings(Context context, boolean forThisApp) {
        Intent intent = forThisApp
                ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName()))
                : new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        context.startActivity(intent);
    }
}

/*
 * Sends the user to the system screen listing every app's battery-optimization exemption, started
 * from whichever context the caller passes.
 */
package com.seltatra.gaia.helper.compat;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Opens the system's battery-optimization settings. */
public class BatteryCompat {
    /** The list of all apps and whether each is exempt. */
    public static void openBatterySettings(Context context, boolean forThisApp) {
        context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
}

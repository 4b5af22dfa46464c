/*
 * Gathers host-wide settings: the required apps read from the remote preferences, the host Context
 * taken from ActivityThread, and the naming of stub provider authorities. prepare() must run
 * before REQUIRED_APPS is read, and again after the stored value changes.
 */
package config;

import android.app.ActivityThread;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import analytics.CrashLogger;
import apps.AppItem;
import remote.AppPrefs;

/** The host app's configuration. */
public class AppConfig {
    /** Apps the notify feature needs: the remote config's "required_apps" (comma-separated packages), read by prepare(). */
    public static final List<AppItem> REQUIRED_APPS = new ArrayList<>();

    public static void prepare() {
        // Clearing first makes a repeated call replace the list instead of appending to it.
        REQUIRED_APPS.clear();
        for (String pkg : AppPrefs.getInstance().getPreferences().getString("required_apps", "").split(",")) {
            // Blank pieces are skipped and each name is trimmed, so " a, ,b" gives a and b. An
            // empty or absent value gives an empty list.
            if (!pkg.trim().isEmpty()) REQUIRED_APPS.add(new AppItem(pkg.trim()));
        }
    }

    public static void onBatterySetting() {
        CrashLogger.getInstance().log("battery settings opened");
    }

    public static Context getHostContext() {
        return ActivityThread.currentApplication();
    }

    /** Authority of the stub provider of stub process vpid. */
    public static String getStubAuthority(int vpid, String spacePkgName) {
        return spacePkgName + ".gaia.stub.p" + vpid;
    }

    public static boolean isStubAuthority(String authority) {
        // The host package name is quoted so its dots match literally. For host x.y,
        // "x.y.gaia.stub.p3" matches, while "x.y.gaia.stub.p" or an authority built with another
        // package name does not.
        return authority.matches(java.util.regex.Pattern.quote(getHostContext().getPackageName()) + "\\.gaia\\.stub\\.p\\d+");
    }
}

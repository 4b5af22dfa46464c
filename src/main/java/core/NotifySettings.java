/*
 * Reads and writes three notification values in the "notify" preferences of whichever application
 * is current, looking the file up again on every call. Unset values read as switch 0, method 0 and
 * disabled. The setters write asynchronously with apply. instance is a public, non-final field, so
 * the shared object can be replaced.
 */
package core;

import android.app.ActivityThread;
import android.content.SharedPreferences;

/** The notification settings (switch 1/0, method 0/1/2, enabled), kept in the app's SharedPreferences. */
public class NotifySettings {
    public static NotifySettings instance = new NotifySettings();

    public static NotifySettings getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("notify", 0);
    }

    public int getNotifySwitch() {
        return prefs().getInt("switch", 0);
    }

    public void setNotifySwitch(int value) {
        prefs().edit().putInt("switch", value).apply();
    }

    public int getNotifyMethod() {
        return prefs().getInt("method", 0);
    }

    public void setNotifyMethod(int method) {
        prefs().edit().putInt("method", method).apply();
    }

    public boolean isNotificationEnabled() {
        return prefs().getBoolean("enabled", false);
    }

    public void setNotificationEnabled(boolean enabled) {
        prefs().edit().putBoolean("enabled", enabled).apply();
    }
}

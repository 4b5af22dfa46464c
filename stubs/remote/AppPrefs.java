package remote;

import android.app.ActivityThread;
import android.content.SharedPreferences;

/**
 * Stand-in for the remote config service, which can't be had here: only its local store, a
 * SharedPreferences file the app reads (e.g. "enable_iab", "vip_contact_us", "required_apps").
 * Nothing fetches; values are whatever was written there.
 */
public class AppPrefs {
    private static final AppPrefs INSTANCE = new AppPrefs();

    public static AppPrefs getInstance() {
        return INSTANCE;
    }

    public SharedPreferences getPreferences() {
        return ActivityThread.currentApplication().getSharedPreferences("remote_config", 0);
    }
}

package config;

import android.app.ActivityThread;
import android.content.Context;

/** Configuration of the host app. */
public class AppConfig {
    public static Context getHostContext() {
        return ActivityThread.currentApplication();
    }
}

package config;

import android.app.ActivityThread;
import android.content.Context;

/** Configuration of the host app. */
public class AppConfig {
    public static Context getHostContext() {
        return ActivityThread.currentApplication();
    }

    /** Authority of the stub provider of stub process vpid. */
    public static String getStubAuthority(int vpid, String spacePkgName) {
        return spacePkgName + ".gaia.stub.p" + vpid;
    }

    public static boolean isStubAuthority(String authority) {
        return authority.matches(java.util.regex.Pattern.quote(getHostContext().getPackageName()) + "\\.gaia\\.stub\\.p\\d+");
    }
}

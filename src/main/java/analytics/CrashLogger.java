/*
 * Writes app diagnostics to logcat through one shared instance, reachable by either getInstance or
 * get. log writes a breadcrumb at info level. report folds the process and component into the
 * event text and hands off to logException, which logs at error level with the stack trace.
 */
package analytics;

import android.os.Bundle;
import android.util.Log;

/**
 * The app's crash and error log: breadcrumbs, caught exceptions with an event name and their details.
 * Reports go to the device log under the tag "CrashLogger".
 */
public class CrashLogger {
    private static final String TAG = "CrashLogger";
    private static final CrashLogger INSTANCE = new CrashLogger();

    public static CrashLogger getInstance() {
        return INSTANCE;
    }

    public static CrashLogger get() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logException(Throwable e, String event, Bundle extras) {
        // Null extras add nothing; otherwise a space and the Bundle's text follow the event.
        Log.e(TAG, event + (extras == null ? "" : " " + extras), e);
    }

    public void report(Throwable e, String process, String component, String event, Bundle extras) {
        // For example, event "start", process "p1" and component "Main" log as "start p1 Main".
        logException(e, event + " " + process + " " + component, extras);
    }
}

/*
 * Tracks a set of required packages until all of them are installed. start checks them once, then
 * either completes at once or registers this receiver for package-added broadcasts. Each broadcast
 * rechecks the whole list, and only when none is missing does the receiver unregister and call
 * onComplete.
 */
package apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

/**
 * One running request for apps: it completes, calling its callback once, when every app is
 * installed; until then it listens for package installs.
 */
public class OperationCallbacks extends BroadcastReceiver {
    /** Told when a request completes. */
    public abstract static class Callback {
        /**
         * The requestCode is accepted but not kept.
         */
        public Callback(int requestCode) {
        }

        public abstract void onComplete(OperationCallbacks execution);
    }

    public final AppItem[] apps;
    private final Context context;
    private final Callback callback;

    public OperationCallbacks(Context context, AppItem[] apps, Callback callback) {
        // The application context is kept so the registration does not depend on the lifetime of a
        // passed-in activity.
        this.context = context.getApplicationContext();
        this.apps = apps;
        this.callback = callback;
    }

    /** The first app not installed, or null when all are. */
    public AppItem firstMissing() {
        for (AppItem app : apps) {
            try {
                // This throws NameNotFoundException for a package absent from the device, which
                // ends the scan at that app; an empty list yields null.
                context.getPackageManager().getPackageInfo(app.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return app;
            }
        }
        return null;
    }

    /** Completes now if nothing is missing, else waits for installs; returns the first missing app. */
    public AppItem start() {
        AppItem missing = firstMissing();
        if (missing == null) {
            callback.onComplete(this);
        } else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
        }
        return missing;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Any added package triggers a full recheck, so apps installed in any order complete the
        // request only after the last one arrives.
        if (firstMissing() == null) {
            // Unregistering before the callback means no later broadcast can call it a second
            // time.
            context.unregisterReceiver(this);
            callback.onComplete(this);
        }
    }
}

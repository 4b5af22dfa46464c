/*
 * Overwrites a RecentTaskInfo's topActivity field in place with the given guest component.
 */
package app.hook.activity;

import android.app.ActivityManager;
import android.content.ComponentName;

/** Shows the guest's topActivity in a recent task instead of the stub one. */
public class RecentTaskTopActivityPatcher {
    public static void apply(ActivityManager.RecentTaskInfo info, ComponentName c) {
        info.topActivity = c;
    }
}

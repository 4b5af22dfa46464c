/*
 * Overwrites a RunningTaskInfo's baseActivity field in place with the given guest component.
 */
package app.hook.activity;

import android.app.ActivityManager;
import android.content.ComponentName;

/** Shows the guest's base activity in a running task instead of the stub one. */
public class RunningTaskBaseActivityPatcher {
    public static void apply(ActivityManager.RunningTaskInfo info, ComponentName c) {
        info.baseActivity = c;
    }
}

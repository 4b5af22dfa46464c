/*
 * Rewrites a RecentTaskInfo in place so its starting activity names the guest component;
 * origActivity stays null when the task had none.
 */
package app.hook.activity;

import android.app.ActivityManager;
import android.content.ComponentName;

/** Shows the guest's base activity as the activity that started a recent task (realActivity, and origActivity if set). */
public class RecentTaskActivityPatcher {
    public static void apply(ActivityManager.RecentTaskInfo info, ComponentName c) {
        info.realActivity = c;
        if (info.origActivity != null) info.origActivity = c;
    }
}

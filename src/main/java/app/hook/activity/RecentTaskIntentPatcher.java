/*
 * Overwrites a RecentTaskInfo's baseIntent field in place with the given guest intent.
 */
package app.hook.activity;

import android.app.ActivityManager;
import android.content.Intent;

/** Shows the guest's intent as the base intent of a recent task. */
public class RecentTaskIntentPatcher {
    public static void apply(ActivityManager.RecentTaskInfo info, Intent baseIntent) {
        info.baseIntent = baseIntent;
    }
}

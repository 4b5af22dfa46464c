/*
 * Reads recent tasks through the activity manager of the given host context, passing the count
 * limit and flags straight through.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** The host app's own recent tasks. */
public class RecentTasksCompat {
    public static List<ActivityManager.RecentTaskInfo> getRecentTasks(Context hostContext, int maxNum, int flags) {
        return hostContext.getSystemService(ActivityManager.class).getRecentTasks(maxNum, flags);
    }
}

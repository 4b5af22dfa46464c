/*
 * Plain holder for a guest task's base and top activities and its base intent.
 */
package com.seltatra.gaia.remote;

import android.content.ComponentName;
import android.content.Intent;

/** A task as the guest sees it: its first and its top guest activity. */
public class GaiaTaskInfo {
    public ComponentName baseActivity;
    public ComponentName topActivity;
    public Intent baseIntent;
}

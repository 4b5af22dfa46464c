/*
 * Republishes the activity manager's hidden start-canceled result code as a public constant.
 */
package com.seltatra.gaia.helper.compat;

import android.app.ActivityManager;

/** Results of the activity manager's startActivity calls. */
public class StartResults {
    public static final int START_CANCELED = ActivityManager.START_CANCELED;
}

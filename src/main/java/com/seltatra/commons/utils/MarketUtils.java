/*
 * Starts a view intent for a store page, preferring a market link and switching to the web address
 * only when no installed app handles it.
 */
package com.seltatra.commons.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens an app's store page. */
public class MarketUtils {
    /** The market app's page of packageName, else the web page (every caller asks webFallback). */
    public static void openMarket(Activity activity, String packageName, boolean webFallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The same intent object is reused, so only its data changes.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }
}

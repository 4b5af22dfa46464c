/*
 * Formats the message with String.format in the default locale, then logs it at debug level.
 */
package com.seltatra.commons.utils;

import android.util.Log;

/** Formatted logging. */
public class LogUtils {
    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}

/*
 * Prefixes a name with "Hider." and truncates the result to 23 characters; makeTag makes the same
 * call.
 */
package com.seltatra.commons.utils;

/** Log tags of the app's classes: the name with the app's prefix, cut to the 23 characters Android allows. */
public class LogTagUtils {
    private static final String PREFIX = "Hider.";

    public static String createTag(String name) {
        String tag = PREFIX + name;
        // For example, "ActivityManagerService" gives 28 characters, cut to
        // "Hider.ActivityManagerSe".
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static String makeTag(String name) {
        return createTag(name);
    }
}

/*
 * Declares the app's preferences as static keys with defaults over one private SharedPreferences
 * file. A BooleanPref hands out a Value bound to a context, which reads and writes the file on
 * every call with no caching of its own. The StringPref also keeps listeners: observe registers
 * one and replays the current value at once, and each set writes the value before notifying every
 * listener on the caller's thread.
 */
package com.seltatra.hider.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import observer.ValueListener;

/** The app's preferences, kept in SharedPreferences "hider". */
public class HiderPreferenceUtils {
    public static final BooleanPref HIDER_ENABLED = new BooleanPref("hider_enabled", true);
    public static final BooleanPref ALLOW_SCREENSHOT = new BooleanPref("allow_screenshot", true);
    public static final BooleanPref HIDE_APPS = new BooleanPref("hide_apps", false);
    public static final BooleanPref LOCK_ENABLED = new BooleanPref("lock_enabled", false);
    public static final BooleanPref STEALTH_SHORTCUT = new BooleanPref("stealth_shortcut", false);
    public static final BooleanPref SHOW_RATE = new BooleanPref("show_rate", true);
    /** The chosen language id; empty follows the system. */
    public static final StringPref LANGUAGE = new StringPref("language");

    static SharedPreferences prefs(Context context) {
        // Mode 0 is MODE_PRIVATE; every call fetches the same named file, which the framework
        // keeps in memory.
        return context.getSharedPreferences("hider", 0);
    }

    public static class BooleanPref {
        final String key;
        final boolean defaultValue;

        BooleanPref(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public Value of(Context context) {
            return new Value(this, context);
        }
    }

    /** A boolean preference read and written through one context. */
    public static class Value {
        private final BooleanPref pref;
        private final Context context;

        Value(BooleanPref pref, Context context) {
            this.pref = pref;
            this.context = context;
        }

        public boolean getValue() {
            return prefs(context).getBoolean(pref.key, pref.defaultValue);
        }

        public void setValue(boolean value) {
            // apply writes to disk in the background but updates memory at once, so a following
            // getValue already sees the new value.
            prefs(context).edit().putBoolean(pref.key, value).apply();
        }
    }

    /** A string preference whose observers hear its current value, then each change until removed. */
    public static class StringPref {
        final String key;
        /**
         * Copy-on-write, so a listener can remove itself while being notified; shared by every
         * context because the pref is static.
         */
        private final List<ValueListener<String>> observers = new CopyOnWriteArrayList<>();

        StringPref(String key) {
            this.key = key;
        }

        public String get(Context context) {
            return prefs(context).getString(key, "");
        }

        public void set(Context context, String value) {
            prefs(context).edit().putString(key, value).apply();
            for (ValueListener<String> l : observers) l.onValueChanged(value);
        }

        public void observe(Context context, ValueListener<String> listener) {
            // Adding the same listener twice makes it hear each change twice.
            observers.add(listener);
            listener.onValueChanged(get(context));
        }

        public void removeObserver(ValueListener<String> listener) {
            observers.remove(listener);
        }
    }
}

/*
 * Reads a JSON string from the remote preferences, takes the list stored under one language, and
 * turns it into SettingItem objects with Gson, handing them out one at a time.
 */
package interactive;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

import remote.AppPrefs;

/**
 * Configured settings rows, from the remote config: under each key a JSON object mapping a language
 * to its items, e.g. {"en":[{"title":..,"summary":..,"icon":..,"url":..}]}.
 */
public class InteractiveConfig {
    /** Hands each item stored under key for language to onItem, in order. */
    public static void loadItems(String language, String key, Consumer<SettingItem> onItem) {
        String json = AppPrefs.getInstance().getPreferences().getString(key, null);
        // A missing key, or a language with no entry, yields no items rather than an error. A
        // stored value that is not a JSON object makes getAsJsonObject throw.
        if (json == null) return;
        JsonElement items = JsonParser.parseString(json).getAsJsonObject().get(language);
        if (items == null) return;
        for (SettingItem item : new Gson().fromJson(items, SettingItem[].class)) onItem.accept(item);
    }
}

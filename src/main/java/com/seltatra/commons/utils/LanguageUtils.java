/*
 * Maps language codes to LanguageOption objects and keeps the user's pick in the LANGUAGE
 * preference; the empty code stands for following the system. showLanguageDialog stores a new pick
 * and leaves reloading to the intent the caller passes.
 */
package com.seltatra.commons.utils;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;

import com.seltatra.hider.utils.HiderPreferenceUtils;

import java.util.Locale;

import language.LanguageOption;

/** The languages the app offers and the current one (the LANGUAGE preference, else the system's). */
public class LanguageUtils {
    public static final String[] LANGUAGES = {"", "en", "de", "es", "fr", "ru"};

    public static LanguageOption getLanguageOption(String languageId) {
        for (String id : LANGUAGES) {
            // Only codes in LANGUAGES give an option; any other code, and null, gives null.
            if (id.equals(languageId)) return new LanguageOption(id);
        }
        return null;
    }

    public static String getLanguage() {
        String id = HiderPreferenceUtils.LANGUAGE.get(ActivityThread.currentApplication());
        // An empty preference falls back to the default locale's language, for example "de" on a
        // device set to German.
        return id.isEmpty() ? Locale.getDefault().getLanguage() : id;
    }

    /** Lists the languages; a choice sets LANGUAGE and starts reloadIntent. */
    public static void showLanguageDialog(Activity activity, Intent reloadIntent) {
        String current = HiderPreferenceUtils.LANGUAGE.get(activity);
        CharSequence[] names = new CharSequence[LANGUAGES.length];
        // A stored code that is not in the list leaves the first entry, the system option,
        // checked.
        int checked = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            names[i] = new LanguageOption(LANGUAGES[i]).getDisplayName(activity);
            if (LANGUAGES[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // The index maps straight back into LANGUAGES, because names was filled in the
                    // same order.
                    HiderPreferenceUtils.LANGUAGE.set(activity, LANGUAGES[which]);
                    activity.startActivity(reloadIntent);
                })
                .show();
    }
}

/*
 * Names a language for a picker. An empty id stands for following the system and shows a string
 * resource.
 */
package language;

import android.content.Context;

import com.seltatra.hider.R;

import java.util.Locale;

/** A language the app offers, by id (a language tag; empty follows the system). */
public class LanguageOption {
    public final String id;

    public LanguageOption(String id) {
        this.id = id;
    }

    /** The language's name in itself, or "System default" for the empty id. */
    public CharSequence getDisplayName(Context context) {
        if (id.isEmpty()) return context.getString(R.string.language_system);
        Locale locale = Locale.forLanguageTag(id);
        // The locale names itself whatever the current language, e.g. "fr" shows as français and
        // "de" as Deutsch.
        return locale.getDisplayName(locale);
    }
}

/*
 * Sets or clears the app's dynamic shortcuts through the system ShortcutManager.
 */
package shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.seltatra.hider.R;
import com.seltatra.hider.ui.SettingActivity;

import java.util.Collections;

/** The app's dynamic shortcuts (the stealth shortcut into its settings). */
public class ShortcutHelper {
    public static void addShortcuts(Context context) {
        ShortcutInfo settings = new ShortcutInfo.Builder(context, "settings")
                .setShortLabel(context.getString(R.string.settings))
                .setIntent(new Intent(context, SettingActivity.class).setAction(Intent.ACTION_VIEW))
                .build();
        // setDynamicShortcuts replaces the whole dynamic set, so repeat calls leave exactly one
        // shortcut, the one with id "settings".
        context.getSystemService(ShortcutManager.class).setDynamicShortcuts(Collections.singletonList(settings));
    }

    public static void removeShortcuts(Context context) {
        // Removes every dynamic shortcut, not only the settings one.
        context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
    }
}

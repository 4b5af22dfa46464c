/*
 * Boots the launcher and the settings screen under Robolectric and prints what each shows. The
 * launcher pass walks workspace screens in their stored order and prints each item's label, screen
 * id and cell. The settings pass walks the decor view tree and prints each visible setting entry
 * and radio button with its state.
 */
package com.seltatra.hider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.seltatra.commons.ui.settings.SettingEntryLayout;
import com.seltatra.commons.ui.settings.SettingEntrySwitchLayout;
import com.seltatra.hider.ui.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the host does (README "Start"): the launcher, then the settings screen; not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        System.out.println("Launcher workspace:");
        for (long id : launcher.getWorkspace().getScreenOrder()) {
            ViewGroup screen = launcher.getWorkspace().getScreenWithId(id);
            for (int i = 0; i < screen.getChildCount(); i++) {
                // Each workspace child is expected to be a TextView tagged with its ItemInfo; any
                // other child would fail these casts.
                ItemInfo item = (ItemInfo) screen.getChildAt(i).getTag();
                System.out.println("  " + ((TextView) screen.getChildAt(i)).getText() + "  screen " + item.screenId
                        + "  cell " + item.cellX + "," + item.cellY);
            }
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        System.out.println("SettingActivity: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible prunes its whole subtree, so entries inside a hidden section
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // An entry prints as one line and its children are not visited, so its inner views do not
        // show up twice.
        if (view instanceof SettingEntryLayout) {
            SettingEntryLayout entry = (SettingEntryLayout) view;
            CharSequence summary = entry.getSummary();
            // For example, an enabled switch that is on and has an empty summary prints as "
            // Title [on]".
            System.out.println("  " + entry.getTitle()
                    + (view instanceof SettingEntrySwitchLayout ? ((SettingEntrySwitchLayout) view).isChecked() ? " [on]" : " [off]" : "")
                    + (view.isEnabled() ? "" : " (disabled)") + (summary.length() == 0 ? "" : " - " + summary));
        } else if (view instanceof RadioButton) {
            System.out.println("    (" + (((RadioButton) view).isChecked() ? "x" : " ") + ") " + ((RadioButton) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

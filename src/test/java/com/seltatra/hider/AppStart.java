package com.seltatra.hider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.seltatra.commons.ui.settings.SettingEntryLayout;
import com.seltatra.commons.ui.settings.SettingEntrySwitchLayout;
import com.seltatra.hider.ui.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's settings screen as the host does and prints its visible entries. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        System.out.println("SettingActivity: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof SettingEntryLayout) {
            SettingEntryLayout entry = (SettingEntryLayout) view;
            CharSequence summary = entry.getSummary();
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

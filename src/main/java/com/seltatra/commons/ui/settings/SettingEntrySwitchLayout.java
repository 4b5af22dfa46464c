/*
 * Adds a Switch after the text column and makes the whole row a click target that toggles it.
 * toggle and setChecked both change the switch's own checked state. The listener set here
 * therefore hears row clicks, direct taps on the switch and programmatic changes alike.
 */
package com.seltatra.commons.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/** A settings row with a switch; a click on the row flips it, and its checked changes go to the listener. */
public class SettingEntrySwitchLayout extends SettingEntryLayout {
    public final CompoundButton button;

    public SettingEntrySwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Switch(context);
        addView(button);
        setOnClickListener(v -> button.toggle());
    }

    public boolean isChecked() {
        return button.isChecked();
    }

    public void setChecked(boolean checked) {
        button.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The switch is a separate child, so it is disabled here as well as the texts. A disabled
        // row also stops delivering its clicks to toggle.
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}

/*
 * Adds a 40dp square ImageView after the text column, so it lands at the row's right end.
 * setRightIcon and setIcon both feed that one view, and the last call wins.
 */
package com.seltatra.commons.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A settings row with an icon at its right end. */
public class SettingEntryRightIconLayout extends SettingEntryLayout {
    public final ImageView icon;

    public SettingEntryRightIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size));
    }

    public void setRightIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }
}

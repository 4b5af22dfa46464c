package com.android.launcher3;

import android.content.Intent;
import android.graphics.Bitmap;

/** Stand-in for Launcher3's ShortcutInfo: a home-screen shortcut with its title, icon and intent. */
public class ShortcutInfo extends ItemInfo {
    public CharSequence title;
    public Intent intent;
    public Bitmap iconBitmap;

    /** The package of the intent's component, or null. */
    public String getPackageNameInComponent() {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getPackageName();
    }
}

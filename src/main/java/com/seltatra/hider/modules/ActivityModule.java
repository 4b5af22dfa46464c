/*
 * Defines modules that open an activity, and rebuilds one from a launcher shortcut made for it.
 * The module id is recovered by decoding the package of the shortcut's component, the inverse of
 * the encoding ShortcutFactory applies, and the url comes from the shortcut's EXTRA_URL extra.
 */
package com.seltatra.hider.modules;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.launcher3.Launcher;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.utils.PackageUtils;
import com.seltatra.hider.utils.ShortcutFactory;

import module.ModuleBase;

/** A module that opens an activity of the app; its url is the activity's class name, its id starts with "activity.". */
public class ActivityModule extends ModuleBase {
    private static final String ID_PREFIX = "activity.";

    public ActivityModule(String name, Drawable icon, String url) {
        super(name, icon, url);
    }

    public static boolean isActivityModuleId(String moduleId) {
        // Case-sensitive prefix test.
        return moduleId.startsWith(ID_PREFIX);
    }

    /** The module a shortcut of it stands for, rebuilt from the shortcut's title, icon and intent. */
    public static ActivityModule fromShortcut(Launcher launcher, ShortcutInfo info) {
        // A null title becomes the text "null" through String.valueOf; the stored bitmap is
        // wrapped with the launcher's resources.
        ActivityModule module = new ActivityModule(String.valueOf(info.title),
                new BitmapDrawable(launcher.getResources(), info.iconBitmap),
                info.intent.getStringExtra(ShortcutFactory.EXTRA_URL));
        module.setModuleId(PackageUtils.decodePackage(info.getPackageNameInComponent()));
        return module;
    }
}

/*
 * Turns modules into launcher shortcut records, and reads the rank and loader id back from stored
 * shortcuts. createShortcutFromInfo only unwraps the module from its info. The icon is rendered
 * into a new bitmap at its intrinsic size, so the shortcut carries pixels rather than the
 * drawable.
 */
package com.seltatra.hider.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.android.launcher3.Launcher;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.modules.config.model.ModuleInfo;

import module.ModuleBase;

/**
 * Makes the launcher shortcuts of modules: the module's title and icon, and an intent to the module class in the
 * module's encoded package, holding the module's url, the loader id and the rank.
 */
public class ShortcutFactory {
    public static final String EXTRA_URL = "module_url";
    private static final String EXTRA_LOADER_ID = "module_loader_id";
    private static final String EXTRA_RANK = "module_rank";
    /** Rank of the shortcuts made now; a higher rank than a stored shortcut's makes it be rewritten. */
    private static final int RANK = 1;

    public static ShortcutInfo createShortcut(Launcher launcher, ModuleBase module, String loaderId) {
        ShortcutInfo info = new ShortcutInfo();
        info.title = module.getName();
        info.iconBitmap = toBitmap(module.getIcon());
        // The component's package is the encoded module id and its class is the module's own
        // runtime class, so ActivityModule.fromShortcut can decode the id back from it.
        info.intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(PackageUtils.encodePackage(module.getModuleId()), module.getClass().getName()))
                .putExtra(EXTRA_URL, module.getUrl())
                .putExtra(EXTRA_LOADER_ID, loaderId)
                .putExtra(EXTRA_RANK, RANK);
        return info;
    }

    public static ShortcutInfo createShortcutFromInfo(Launcher launcher, ModuleInfo info, String loaderId) {
        return createShortcut(launcher, info.getModule(), loaderId);
    }

    public static int getRank(ShortcutInfo info) {
        // Shortcuts without the extra read as rank 0, which is below RANK.
        return info.intent.getIntExtra(EXTRA_RANK, 0);
    }

    public static String getLoaderId(ShortcutInfo info) {
        return info.intent.getStringExtra(EXTRA_LOADER_ID);
    }

    private static Bitmap toBitmap(Drawable icon) {
        // The icon needs a positive intrinsic width and height, because createBitmap rejects zero
        // or negative sizes.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}

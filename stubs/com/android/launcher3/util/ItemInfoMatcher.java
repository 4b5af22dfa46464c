package com.android.launcher3.util;

import android.os.UserHandle;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.ShortcutInfo;

import java.util.HashSet;

/** Stand-in for Launcher3's ItemInfoMatcher: picks home-screen items. */
public interface ItemInfoMatcher {
    boolean matches(ItemInfo info);

    /** Shortcuts of the user whose component package is one of the packages. */
    static ItemInfoMatcher ofPackages(HashSet<String> packages, UserHandle user) {
        return info -> info instanceof ShortcutInfo && user.equals(info.user)
                && packages.contains(((ShortcutInfo) info).getPackageNameInComponent());
    }
}

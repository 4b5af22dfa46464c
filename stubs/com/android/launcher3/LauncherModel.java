package com.android.launcher3;

import com.android.launcher3.model.BgDataModel;

/** Stand-in for Launcher3's LauncherModel: the items of the home screen (kept in memory) and the launcher showing them. */
public class LauncherModel {
    public static final BgDataModel sBgDataModel = new BgDataModel();

    private final Launcher launcher;

    LauncherModel(Launcher launcher) {
        this.launcher = launcher;
    }

    public Launcher getLauncher() {
        return launcher;
    }
}

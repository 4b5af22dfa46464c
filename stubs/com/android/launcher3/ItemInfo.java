package com.android.launcher3;

import android.os.Process;
import android.os.UserHandle;

/** Stand-in for Launcher3's ItemInfo: an item of the home screen and where it sits. */
public class ItemInfo {
    public long id = -1;
    public long container = -1;
    public long screenId = -1;
    public int cellX;
    public int cellY;
    public int spanX = 1;
    public int spanY = 1;
    public UserHandle user = Process.myUserHandle();
}

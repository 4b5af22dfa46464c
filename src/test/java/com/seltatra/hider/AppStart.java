package com.seltatra.hider;

import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the host does (README "Start"); not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launcher() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        System.out.println("Launcher workspace:");
        for (long id : launcher.getWorkspace().getScreenOrder()) {
            ViewGroup screen = launcher.getWorkspace().getScreenWithId(id);
            for (int i = 0; i < screen.getChildCount(); i++) {
                ItemInfo item = (ItemInfo) screen.getChildAt(i).getTag();
                System.out.println("  " + ((TextView) screen.getChildAt(i)).getText() + "  screen " + item.screenId
                        + "  cell " + item.cellX + "," + item.cellY);
            }
        }
    }
}

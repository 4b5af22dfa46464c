package com.android.launcher3;

import android.view.View;
import android.widget.LinearLayout;

import com.android.launcher3.util.ItemInfoMatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Launcher3's Workspace: the home screens (CellLayouts by screen id) and the item views on them. */
public class Workspace extends LinearLayout {
    private final Map<Long, CellLayout> screens = new LinkedHashMap<>();

    public Workspace(Launcher launcher) {
        super(launcher);
        // Screens are stacked vertically here, while Launcher3's Workspace pages them
        // horizontally.
        setOrientation(VERTICAL);
    }

    void addScreen(long id, CellLayout screen) {
        screens.put(id, screen);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public List<Long> getScreenOrder() {
        return new ArrayList<>(screens.keySet());
    }

    public CellLayout getScreenWithId(long screenId) {
        return screens.get(screenId);
    }

    /** Shows the item's view in the cell of its screen. */
    public void addInScreen(View child, ItemInfo item) {
        getScreenWithId(item.screenId).addViewToCell(child, item);
    }

    public void removeItemsByMatcher(ItemInfoMatcher matcher) {
        for (CellLayout screen : screens.values()) {
            for (int i = screen.getChildCount() - 1; i >= 0; i--) {
                if (matcher.matches((ItemInfo) screen.getChildAt(i).getTag())) screen.removeViewAt(i);
            }
        }
    }

    /** Shows the shortcuts' new title and icon: their views are made anew. */
    public void updateShortcuts(List<ShortcutInfo> shortcuts) {
        for (ShortcutInfo info : shortcuts) {
            removeItemsByMatcher(item -> item.id == info.id);
            addInScreen(((Launcher) getContext()).createShortcut(getScreenWithId(info.screenId), info), info);
        }
    }
}

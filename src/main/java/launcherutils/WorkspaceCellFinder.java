/*
 * Searches the launcher's workspace for room for an item of a given span and reports where it
 * found it through public fields. The optional target screen from setTargetScreen decides the
 * search order. findFreeCell sets container and screenInfo only when it succeeds.
 */
package launcherutils;

import com.android.launcher3.CellLayout;
import com.android.launcher3.Launcher;

import java.util.List;

/**
 * Finds a free cell on the launcher's workspace: on the target screen first (if one is set), then on the other
 * screens in order, unless the target screen is locked.
 */
public class WorkspaceCellFinder {
    public static final long CONTAINER_DESKTOP = -100;

    /** A screen of the workspace. */
    public static class ScreenInfo {
        public final long id;
        public final CellLayout cellLayout;

        ScreenInfo(long id, CellLayout cellLayout) {
            this.id = id;
            this.cellLayout = cellLayout;
        }
    }

    private final Launcher launcher;
    /**
     * -1 means no target screen.
     */
    private long targetScreen = -1;
    private boolean lockScreen;
    /** Container of the cell found. */
    public long container = CONTAINER_DESKTOP;
    /** Screen of the cell found. */
    public ScreenInfo screenInfo;

    public WorkspaceCellFinder(Launcher launcher) {
        this.launcher = launcher;
    }

    /** Searches this screen first; with lock, only this screen. */
    public void setTargetScreen(long screenId, boolean lock) {
        targetScreen = screenId;
        lockScreen = lock;
    }

    /** Puts the first free cell of the span into outCell and sets container and screenInfo; false if none. */
    public boolean findFreeCell(int[] outCell, int spanX, int spanY) {
        List<Long> order = launcher.getWorkspace().getScreenOrder();
        // Long.valueOf makes this remove(Object) rather than removal by index. With order [1,2,3]
        // and target 3, the order becomes [3,1,2], or just [3] when locked.
        if (order.remove(Long.valueOf(targetScreen))) {
            order.add(0, targetScreen);
            if (lockScreen) order.subList(1, order.size()).clear();
        } else if (lockScreen) {
            return false;
        }
        for (long id : order) {
            CellLayout layout = launcher.getWorkspace().getScreenWithId(id);
            // findCellForSpan writes outCell. If every screen fails, container and screenInfo keep
            // their earlier values.
            if (layout.findCellForSpan(outCell, spanX, spanY)) {
                container = CONTAINER_DESKTOP;
                screenInfo = new ScreenInfo(id, layout);
                return true;
            }
        }
        return false;
    }
}

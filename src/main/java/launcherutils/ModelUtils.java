/*
 * Edits launcher items in two places that must agree: the background data model's id map and the
 * views on the workspace. removeItems drops matched items from both. updateShortcuts lets a
 * callback change a package's shortcuts, then writes the returned ones to the database and
 * refreshes their views.
 */
package launcherutils;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.util.ItemInfoMatcher;

import java.util.ArrayList;

/** Changes to the launcher's items: in the model and in the workspace showing them. */
public class ModelUtils {

    public interface ShortcutCallback {
        /** Gets a package's shortcuts, returns those it changed. */
        ArrayList<ShortcutInfo> update(ArrayList<ShortcutInfo> shortcuts);
    }

    /** Drops the matching items from the model and their views from the workspace. */
    public static void removeItems(LauncherModel model, ItemInfoMatcher matcher) {
        // The model map is changed under the lock on sBgDataModel. The workspace views are then
        // removed with the same matcher, so both places lose the same items.
        synchronized (LauncherModel.sBgDataModel) {
            LauncherModel.sBgDataModel.itemsIdMap.values().removeIf(matcher::matches);
        }
        model.getLauncher().getWorkspace().removeItemsByMatcher(matcher);
    }

    /** Hands the package's shortcuts (if any) to the callback and writes back those it returns. */
    public static void updateShortcuts(LauncherModel model, String encodedPkg, ShortcutCallback callback) {
        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
        for (ItemInfo item : LauncherModel.sBgDataModel.itemsIdMap) {
            // Shortcuts are picked when the package of their component equals encodedPkg exactly.
            if (item instanceof ShortcutInfo && encodedPkg.equals(((ShortcutInfo) item).getPackageNameInComponent())) {
                shortcuts.add((ShortcutInfo) item);
            }
        }
        Launcher launcher = model.getLauncher();
        ArrayList<ShortcutInfo> updated = callback.update(shortcuts);
        // Only the returned shortcuts are saved, each at its current container, screen and cell,
        // so an empty list saves nothing.
        for (ShortcutInfo info : updated) {
            launcher.getModelWriter().addOrMoveItemInDatabase(info, info.container, info.screenId, info.cellX, info.cellY);
        }
        launcher.getWorkspace().updateShortcuts(updated);
    }
}

package com.android.launcher3.model;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherModel;

import java.util.Collections;

/** Stand-in for Launcher3's ModelWriter: writes items into the in-memory model (there is no database). */
public class ModelWriter {

    /** Sets the item's place, gives it an id if it has none and puts it in the model. */
    public void addOrMoveItemInDatabase(ItemInfo item, long container, long screenId, int cellX, int cellY) {
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        BgDataModel model = LauncherModel.sBgDataModel;
        // Launcher3 instead writes the item to its database on a worker thread.
        synchronized (model) {
            if (item.id < 0) {
                item.id = model.itemsIdMap.isEmpty() ? 1 : Collections.max(model.itemsIdMap.keySet()) + 1;
            }
            model.itemsIdMap.put(item.id, item);
        }
    }
}

package com.android.launcher3.model;

import com.android.launcher3.ItemInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** Stand-in for Launcher3's BgDataModel: all home-screen items by id, kept in memory (no database). */
public class BgDataModel {
    public final ItemMap itemsIdMap = new ItemMap();

    /** Items by id; iterating it gives the items. */
    public static class ItemMap extends LinkedHashMap<Long, ItemInfo> implements Iterable<ItemInfo> {
        @Override
        public Iterator<ItemInfo> iterator() {
            // Values come in insertion order here; Launcher3's sparse-array map iterates in id
            // order.
            return values().iterator();
        }
    }
}

package com.android.launcher3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for Launcher3's CellLayout: one home screen, a grid whose cells know whether an item takes them. */
public class CellLayout extends ViewGroup {
    private final boolean[][] occupied;

    public CellLayout(Context context, int countX, int countY) {
        super(context);
        occupied = new boolean[countX][countY];
    }

    /** Puts the first free cell (row by row) that fits the span into cellXY; false when there is none. */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        for (int y = 0; y + spanY <= occupied[0].length; y++) {
            for (int x = 0; x + spanX <= occupied.length; x++) {
                if (isFree(x, y, spanX, spanY)) {
                    cellXY[0] = x;
                    cellXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFree(int x0, int y0, int spanX, int spanY) {
        for (int x = x0; x < x0 + spanX; x++) {
            for (int y = y0; y < y0 + spanY; y++) {
                if (occupied[x][y]) return false;
            }
        }
        return true;
    }

    /** Adds the item's view at its cell and marks the cells it spans as taken. */
    public void addViewToCell(View child, ItemInfo item) {
        child.setTag(item);
        mark(item, true);
        // Item views are direct children here, so getChildCount counts items; Launcher3 keeps them
        // in a ShortcutAndWidgetContainer inside the CellLayout.
        addView(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mark((ItemInfo) child.getTag(), false);
    }

    private void mark(ItemInfo item, boolean taken) {
        for (int x = item.cellX; x < item.cellX + item.spanX; x++) {
            for (int y = item.cellY; y < item.cellY + item.spanY; y++) {
                occupied[x][y] = taken;
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        for (int i = 0; i < getChildCount(); i++) {
            ItemInfo item = (ItemInfo) getChildAt(i).getTag();
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w * item.spanX / occupied.length, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h * item.spanY / occupied[0].length, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = (ItemInfo) child.getTag();
            int left = (r - l) * item.cellX / occupied.length, top = (b - t) * item.cellY / occupied[0].length;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}

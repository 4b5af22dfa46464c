/*
 * Builds and caches 96-pixel bitmaps of guest app icons with a coloured dot in the lower right,
 * keyed by package and badge colour. Both public getters go through one synchronized method, so
 * concurrent callers share one map. An icon is drawn once per key unless refresh forces a redraw.
 */
package cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import config.AppConfig;
import installer.ProcessController;

/** Icons of guest apps for the recents screen, with a badge: blue for a dual app, grey for a hidden one. */
public class IconCache {
    private static final IconCache INSTANCE = new IconCache();
    private static final int SIZE = 96;
    private final Map<String, Bitmap> icons = new HashMap<>();

    public static IconCache get() {
        return INSTANCE;
    }

    public Bitmap getDualIcon(String packageName, boolean refresh) {
        return icon(packageName, refresh, Color.BLUE);
    }

    public Bitmap getHiddenIcon(String packageName, boolean refresh) {
        return icon(packageName, refresh, Color.DKGRAY);
    }

    private synchronized Bitmap icon(String packageName, boolean refresh, int badge) {
        // The colour's int value is part of the key, so a package's dual and hidden icons are
        // cached apart.
        String key = packageName + "/" + badge;
        // refresh skips the lookup, and the newly drawn bitmap then replaces the cached one.
        Bitmap bitmap = refresh ? null : icons.get(key);
        if (bitmap == null) {
            Context host = AppConfig.getHostContext();
            PackageInfo info = ProcessController.get().getPackage(packageName);
            // A package the controller does not know falls back to the system's default activity
            // icon.
            Drawable d = info == null ? host.getPackageManager().getDefaultActivityIcon()
                    : info.applicationInfo.loadIcon(host.getPackageManager());
            bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, SIZE, SIZE);
            d.draw(canvas);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(badge);
            // The dot is centred at 76.8, 76.8 with radius 17.28, so it reaches 94.08 and stays
            // inside the 96-pixel square.
            canvas.drawCircle(SIZE * 0.8f, SIZE * 0.8f, SIZE * 0.18f, paint);
            icons.put(key, bitmap);
        }
        return bitmap;
    }
}

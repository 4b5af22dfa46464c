/*
 * Lists the app's own launcher activities as vault items and remembers the chosen one under the
 * key "icon" in the "vault" preferences. getCurrentItem rebuilds the list on every call and
 * matches the stored activity name against it. A stored name whose entry no longer resolves falls
 * back to the first entry.
 */
package com.seltatra.hider.vault.commons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/** The app as the vault shows it: its icon choices (its launcher entries) and the chosen one. */
public class VaultApp {
    public List<VaultItem> getItems(Context context) {
        PackageManager pm = context.getPackageManager();
        // Setting the package limits the launcher query to this app's own entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<VaultItem> items = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            items.add(new VaultItem(info.activityInfo.name, info.loadLabel(pm), info.getIconResource()));
        }
        return items;
    }

    /** The stored choice, else the first item. */
    public VaultItem getCurrentItem(Context context) {
        String name = context.getSharedPreferences("vault", 0).getString("icon", null);
        List<VaultItem> items = getItems(context);
        for (VaultItem item : items) {
            if (item.name.equals(name)) return item;
        }
        // At least one launcher entry must exist, or get(0) throws. A null or unknown stored name
        // also ends here.
        return items.get(0);
    }

    public void setCurrentItem(Context context, VaultItem item) {
        // Only the activity name is stored. apply writes to disk asynchronously, but a read right
        // after it already sees the new value.
        context.getSharedPreferences("vault", 0).edit().putString("icon", item.name).apply();
    }
}

/*
 * Keeps the fingerprint-unlock switch as the boolean "fingerprint" in the "vault" preferences, the
 * same file VaultApp uses for the icon choice. The switch reads as off until setEnabled stores
 * true.
 */
package feature;

import android.content.Context;

/** Whether fingerprint unlock (the vault's extra feature) is on. */
public class FeatureManager {
    private static final FeatureManager INSTANCE = new FeatureManager();

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(Context context) {
        return context.getSharedPreferences("vault", 0).getBoolean("fingerprint", false);
    }

    public void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("vault", 0).edit().putBoolean("fingerprint", enabled).apply();
    }
}

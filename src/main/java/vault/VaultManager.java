/*
 * Keeps the vault PIN in the private preferences file "vault"; protection counts as on exactly
 * while the "pin" key exists. VaultSetupActivity stores the PIN through setPin, and
 * disableProtection removes it.
 */
package vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltatra.hider.vault.commons.VaultApp;

/** Vault protection: on once a PIN is set through the setup screen, off after disableProtection. */
public class VaultManager {
    /**
     * The request code passed to startActivityForResult, so the caller's onActivityResult can
     * recognise the setup result.
     */
    public static final int REQUEST_SETUP = 1;
    private static final VaultManager INSTANCE = new VaultManager();
    private final VaultApp vaultApp = new VaultApp();

    public static VaultManager getInstance() {
        return INSTANCE;
    }

    public boolean isProtectionEnabled(Context context) {
        // Presence alone decides here; the stored value itself is not checked.
        return context.getSharedPreferences("vault", 0).getString("pin", null) != null;
    }

    /**
     * Package-private, so only code in this package stores a PIN. apply writes to disk later, but
     * reads of the same preferences see the new value at once.
     */
    void setPin(Context context, String pin) {
        context.getSharedPreferences("vault", 0).edit().putString("pin", pin).apply();
    }

    public void disableProtection(Context context) {
        context.getSharedPreferences("vault", 0).edit().remove("pin").apply();
    }

    public VaultApp getVaultApp(Context context) {
        return vaultApp;
    }

    /** Opens the PIN setup screen; the activity is told of its result (REQUEST_SETUP); every caller asks forResult. */
    public void openSetup(Activity activity, boolean forResult) {
        activity.startActivityForResult(new Intent(activity, VaultSetupActivity.class), REQUEST_SETUP);
    }
}

package purchase;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the app's billing (in-app purchase), which can't be had here: the purchase screen
 * is offered, and it always answers unpaid.
 */
public class PurchaseManager {
    private static final PurchaseManager INSTANCE = new PurchaseManager();

    public static PurchaseManager getInstance() {
        return INSTANCE;
    }

    public boolean isAvailable() {
        return true;
    }

    /** Shows the purchase screen (a dialog): not purchased; its Buy button (every caller offers it) answers unpaid. */
    public void showPurchase(Activity activity, boolean cancelable, boolean offerBuy) {
        new AlertDialog.Builder(activity)
                .setTitle("Premium")
                .setMessage("Not purchased")
                .setCancelable(cancelable)
                .setPositiveButton("Buy", (d, w) -> new AlertDialog.Builder(activity).setMessage("Billing is not available").show())
                .show();
    }
}

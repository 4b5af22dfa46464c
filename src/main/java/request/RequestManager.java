/*
 * Starts an OperationCallbacks run over the needed apps. When start reports one still missing, it
 * sends the user to that package's market page.
 */
package request;

import android.app.Activity;

import com.seltatra.commons.utils.MarketUtils;

import apps.AppItem;
import apps.OperationCallbacks;

/** Requests apps the host needs: the callback runs once all are installed; a missing one is asked for on its market page. */
public class RequestManager {
    private static final RequestManager INSTANCE = new RequestManager();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public void request(Activity activity, AppItem[] apps, OperationCallbacks.Callback callback) {
        OperationCallbacks execution = new OperationCallbacks(activity, apps, callback);
        // A null result means nothing is missing; at most one app gets a market page per call.
        AppItem missing = execution.start();
        if (missing != null) {
            MarketUtils.openMarket(activity, missing.packageName, true);
        }
    }
}

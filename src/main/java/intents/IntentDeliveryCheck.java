/*
 * Reads the foreground flag that ActivityManagerService.prepareServiceIntent puts on a stub
 * service intent. An intent without the extra counts as not requiring foreground.
 */
package intents;

import android.content.Intent;

/** Whether a stub-service intent must be started as a foreground service (set by the engine when it makes the intent). */
public class IntentDeliveryCheck {
    public static final String EXTRA_REQUIRE_FOREGROUND = "GaiaKey@_require_foreground_";

    public static boolean requiresForeground(Intent proxyServiceIntent) {
        return proxyServiceIntent.getBooleanExtra(EXTRA_REQUIRE_FOREGROUND, false);
    }
}

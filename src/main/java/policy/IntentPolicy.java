/*
 * Holds fixed, immutable action sets that decide how guest intents are routed; isBlocked looks
 * only at the action string.
 */
package policy;

import android.content.Intent;

import java.util.Set;

/** Intents a guest may not send, and broadcast actions of guests that go straight to the system. */
public class IntentPolicy {
    /** Launcher shortcuts would show a hidden app on the device's home screen. */
    public static final Set<String> blockedActions = Set.of(
            "com.android.launcher.action.INSTALL_SHORTCUT", "com.android.launcher.action.UNINSTALL_SHORTCUT");
    /** Framework broadcasts that system components receive. */
    public static final Set<String> passThroughActions = Set.of(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    /** Media controls, received by whichever app plays. */
    public static final Set<String> passThroughExtraActions = Set.of(Intent.ACTION_MEDIA_BUTTON);

    public static boolean isBlocked(Intent intent) {
        // An intent without an action is never blocked, and matching is exact, so extras, data and
        // component play no part.
        return intent.getAction() != null && blockedActions.contains(intent.getAction());
    }
}

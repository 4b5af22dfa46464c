/*
 * Wraps guest intents inside host stub intents through extras, reads them back, and splits an
 * IntentFilter's actions between what the system delivers and what the engine delivers. No state
 * is kept here; everything travels in the extras named by the constants.
 */
package intents;

import android.content.Intent;
import android.content.IntentFilter;

import com.seltatra.commons.utils.SdkVersions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import policy.IntentPolicy;

/**
 * Intents the engine makes for guests. A wrapped intent is a host (stub) intent carrying the guest intent in the
 * extra {@link #EXTRA_GUEST_INTENT} and the boolean extra {@link #EXTRA_WRAPPED}: the hooks pass it to the system
 * once, after {@link #unwrap} has removed that mark.
 */
public class GuestIntentHelper {
    public static final String EXTRA_GUEST_INTENT = "GaiaKey@_guest_intent_";
    public static final String EXTRA_WRAPPED = "GaiaKey@_wrapped_";
    /** Boolean extra of an intent the engine itself starts inside the guest (no result goes back). */
    public static final String EXTRA_INTERNAL = "GaiaKey@_internal_";

    /** Puts guestIntent into hostIntent and marks it wrapped; hostIntent takes guestIntent's identity (filterEquals). */
    public static Intent wrap(Intent hostIntent, Intent guestIntent) {
        // From Android Q the identifier takes part in filterEquals, so stub intents wrapping
        // different guest intents stay distinct, for example as separate PendingIntents.
        // cloneFilter drops the guest's extras, so only its identity goes into the identifier.
        if (SdkVersions.isAtLeastQ()) hostIntent.setIdentifier(guestIntent.cloneFilter().toUri(0));
        return hostIntent.putExtra(EXTRA_GUEST_INTENT, guestIntent).putExtra(EXTRA_WRAPPED, true);
    }

    public static Intent getGuestIntent(Intent hostIntent) {
        // null when the intent carries no guest intent.
        return hostIntent.getParcelableExtra(EXTRA_GUEST_INTENT);
    }

    public static boolean isWrapped(Intent intent) {
        return intent.getBooleanExtra(EXTRA_WRAPPED, false);
    }

    public static void unwrap(Intent intent) {
        // Only the mark is removed; the guest intent extra stays, so getGuestIntent still works
        // afterwards.
        intent.removeExtra(EXTRA_WRAPPED);
    }

    public static boolean isInternalIntent(Intent intent) {
        return intent.getBooleanExtra(EXTRA_INTERNAL, false);
    }

    /**
     * [0]: the actions the system delivers (framework "android." actions and pass-through ones), [1]: the actions
     * the engine delivers (all but pass-through ones); null where there is none.
     */
    public static IntentFilter[] splitFilter(IntentFilter filter) throws ReflectiveOperationException {
        List<String> system = new ArrayList<>(), guest = new ArrayList<>();
        // actionsIterator returns null for a filter without actions, which the loop guard handles;
        // both results are then null.
        for (Iterator<String> it = filter.actionsIterator(); it != null && it.hasNext(); ) {
            String a = it.next();
            // A pass-through action goes to the system only, any other "android." action goes to
            // both, and every other action goes to the engine only. For example,
            // {android.intent.action.SCREEN_ON, com.x.PING}, neither pass-through, gives
            // [SCREEN_ON] and [SCREEN_ON, com.x.PING].
            boolean pass = IntentPolicy.passThroughActions.contains(a) || IntentPolicy.passThroughExtraActions.contains(a);
            if (pass || a.startsWith("android.")) system.add(a);
            if (!pass) guest.add(a);
        }
        return new IntentFilter[]{withActions(filter, system), withActions(filter, guest)};
    }

    private static IntentFilter withActions(IntentFilter filter, List<String> actions) throws ReflectiveOperationException {
        if (actions.isEmpty()) return null;
        // The copy keeps filter's categories, data and priority; only its action list is trimmed,
        // through the private mActions field.
        IntentFilter copy = new IntentFilter(filter);
        Field f = IntentFilter.class.getDeclaredField("mActions");
        f.setAccessible(true);
        ((Collection<?>) f.get(copy)).retainAll(actions);
        return copy;
    }
}

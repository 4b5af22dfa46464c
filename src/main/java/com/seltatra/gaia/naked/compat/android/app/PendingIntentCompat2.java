/*
 * Reaches the IIntentSender behind a PendingIntent and its binder, whose identity shows whether
 * two pending intents share one sender.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;

/** Access to the hidden IIntentSender behind a PendingIntent. */
public class PendingIntentCompat2 {
    public static class Util {
        public static Object getMTarget(PendingIntent pendingIntent) {
            return pendingIntent.getTarget();
        }

        public static IBinder getIIntentSenderBinder(Object iIntentSender) {
            // Throws ClassCastException if the argument is not an IInterface.
            return ((IInterface) iIntentSender).asBinder();
        }
    }
}

/*
 * Keeps a process-wide list of guest intent receivers, each paired with a fresh binder stub that
 * the system gets in place of the guest's own. Entries are keyed by the guest binder's identity
 * together with the registered flag, so one guest receiver can hold a registered entry and a
 * one-shot entry side by side. obtain creates or reuses an entry, find looks one up, and remove or
 * release drop the one-shot or the registered entry. Host is a separate receiver that turns a host
 * broadcast back into the guest intent and resends it through the engine.
 */
package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import intents.GuestIntentHelper;
import manager.ActivityManagerService;

/**
 * A guest's IIntentReceiver as the system and the engine know it: the system gets {@link #getProxy()}, which
 * passes each broadcast on to the guest's own receiver. Registered receivers and one-shot result receivers.
 */
public class StubReceiver {
    /**
     * Shared by every thread of the process; each static method that touches it is synchronized on
     * the class.
     */
    private static final List<StubReceiver> ALL = new ArrayList<>();
    public final IIntentReceiver original;
    public final boolean registered;
    /**
     * A distinct binder object, so the system sees this stub's identity and never the guest
     * receiver's; every argument is forwarded unchanged.
     */
    private final IIntentReceiver proxy = new IIntentReceiver.Stub() {
        @Override
        public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered,
                                   boolean sticky, int sendingUser) throws RemoteException {
            original.performReceive(intent, resultCode, data, extras, ordered, sticky, sendingUser);
        }
    };

    private StubReceiver(IIntentReceiver original, boolean registered) {
        this.original = original;
        this.registered = registered;
    }

    public IInterface getProxy() {
        return proxy;
    }

    /** The entry of the guest receiver whose binder is token (byProxy: unused, always false). */
    public static synchronized StubReceiver find(IBinder token, boolean registered, boolean byProxy) {
        for (StubReceiver r : ALL) {
            // Binders are compared by reference, so a lookup succeeds only with the very binder
            // object the entry was obtained with.
            if (r.original.asBinder() == token && r.registered == registered) return r;
        }
        return null;
    }

    public static synchronized StubReceiver obtain(IInterface receiver, boolean registered) {
        StubReceiver r = find(receiver.asBinder(), registered, false);
        // Throws ClassCastException if receiver is not an IIntentReceiver; a second call with the
        // same binder and flag returns the first entry, so the system keeps seeing one proxy.
        if (r == null) ALL.add(r = new StubReceiver((IIntentReceiver) receiver, registered));
        return r;
    }

    public static synchronized void remove(IBinder token) {
        // Drops only the unregistered entry; with no match find returns null, and removing null
        // leaves the list as it is because no null is ever added.
        ALL.remove(find(token, false, false));
    }

    /** Removes the registered entry of a guest receiver; null if there is none. */
    public static synchronized StubReceiver release(IInterface receiver) {
        StubReceiver r = find(receiver.asBinder(), true, false);
        ALL.remove(r);
        return r;
    }

    /** Host receiver of a guest's pending broadcasts: hands the guest intent to the engine's broadcast. */
    public static class Host extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The record id reads as 0 when the intent lacks the extra, and a failed engine
                // call surfaces as an unchecked exception.
                ActivityManagerService.get().broadcastIntent(
                        GuestIntentHelper.getGuestIntent(intent), null, 0, null,
                        null, false, false, intent.getIntExtra(ActivityManagerService.RECORD_ID, 0));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

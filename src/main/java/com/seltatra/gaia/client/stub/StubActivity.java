/*
 * Runs in a stub process when the system creates one of its activity classes. If
 * ActivityManagerService attaches the created activity to a guest activity, the stub stays as that
 * activity's host. Otherwise the stub reads the guest intent carried in its own intent, restarts
 * the guest activity and finishes itself.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import config.AppConfig;
import hook.HookInstaller;
import intents.GuestIntentHelper;
import manager.ActivityManagerService;

/** Stub activity of the host app, one per stub process (P0..P3): when created it binds its guest activity's app. */
public class StubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (ActivityManagerService.get().attachActivity(this) == null) {
                // a pending intent's send, or started again (a restored task): start the guest activity anew, with
                // what a guest's send kept, else through the hooked framework, marked as the engine's own (internal) start
                Intent guest = GuestIntentHelper.getGuestIntent(getIntent());
                // A null guest intent starts nothing, and the stub just finishes.
                if (guest != null && !ActivityManagerService.get().startSentActivity(guest)) {
                    // The null result target and requestCode -1 mean no result comes back to this
                    // stub, which finishes right after.
                    HookInstaller.activityManager().startActivity(null, AppConfig.getHostContext().getPackageName(),
                            guest.putExtra(GuestIntentHelper.EXTRA_INTERNAL, true), null, null, null, -1, 0, null, null);
                }
                finish();
            }
        } catch (ReflectiveOperationException | RemoteException e) {
            // Failures are rethrown unchecked, so activity creation fails with the cause attached.
            throw new IllegalStateException(e);
        }
    }

    public static class P0 extends StubActivity {}
    public static class P1 extends StubActivity {}
    public static class P2 extends StubActivity {}
    public static class P3 extends StubActivity {}
}

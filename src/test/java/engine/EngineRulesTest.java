/*
 * Checks the rules the hooks rely on rather than single calls: which start intents the engine
 * cancels, forwards unchanged or keeps; what happens when no stub process slot is free; how
 * provider lookups are routed by authority and owner; and a full bind, publish and unbind cycle
 * for a guest service in its own process. It uses the recording proxies and the running MAIN from
 * EngineTestBase, reading calls and order to see what was forwarded.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.app.ContentProviderHolder;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.IBinder;

import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.stub.HostSupervisorChooserActivity;
import com.seltatra.gaia.client.stub.StubActivity;
import com.seltatra.gaia.client.stub.StubService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import core.GaiaEnvironment;
import intents.GuestIntentHelper;
import manager.ActivityManagerService;

/** The rules the hooks rest on: intent kinds, stub process shortage, provider routing, service connections. */
public class EngineRulesTest extends EngineTestBase {
    /**
     * A guest start from MAIN with request code 5, which the cancellation test expects back in
     * Caller's result.
     */
    int start(Intent intent) throws Exception {
        return atm().startActivity(null, GUEST, null, intent, null, main.getActivityToken(), null, 5, 0, null, null);
    }

    @Test
    public void blockedSystemWrappedAndInternalIntents() throws Exception {
        // The shortcut-install action is cancelled before reaching the system.
        assertEquals(ActivityManager.START_CANCELED, start(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")));
        assertTrue(order.isEmpty());
        // A package with FLAG_SYSTEM. Intents to it are forwarded as the very same object.
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.settings";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
        Intent settings = new Intent().setClassName("com.android.settings", "com.android.settings.Settings");
        start(settings);
        assertSame(settings, calls.get("startActivity")[3]);
        // An intent already wrapped for a host component is forwarded unchanged, and it no longer
        // counts as wrapped afterwards.
        Intent wrapped = GuestIntentHelper.wrap(new Intent().setClassName(app.getPackageName(), "x"), new Intent());
        start(wrapped);
        assertSame(wrapped, calls.get("startActivity")[3]);
        assertFalse(GuestIntentHelper.isWrapped(wrapped));
        // A component in a package that is neither installed in the engine nor a system package is
        // cancelled.
        assertEquals(ActivityManager.START_CANCELED, start(new Intent().setClassName("com.example.other", "A")));
        // Recreating stub P0 from MAIN's intent makes the engine start the guest intent again,
        // marked as internal.
        Robolectric.buildActivity(StubActivity.P0.class, main.getIntent()).setup(); // a stub started again
        Intent again = GuestIntentHelper.getGuestIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(ActivityManagerHooksTest.MAIN, again.getComponent());
        assertTrue(GuestIntentHelper.isInternalIntent(again));
    }

    /**
     * Records the result delivered to it, so a cancelled start can be checked.
     */
    public static class Caller extends Activity {
        int[] result;
        protected void onActivityResult(int requestCode, int resultCode, Intent data) { result = new int[]{requestCode, resultCode}; }
    }

    @Test
    public void noFreeStubProcessCancelsTheStart() throws Exception {
        // Takes stub process slots for five extra process names.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            assertTrue(ActivityManagerService.get().obtainStubProcess(GUEST, name, 0).vpid > 0);
        }
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        // MAIN's record now points at Caller, so a cancelled start's result goes to Caller.
        ActivityManagerService.get().getClientRecord(main.getActivityToken()).activity = caller;
        for (String name : new String[]{".SecondActivity", ".A", ".B"}) assertEquals(0, start(new Intent().setClassName(GUEST, GUEST + name)));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        order.clear();
        // -1 means no slot is free. The next start in a new process is cancelled, Caller gets
        // request code 5 with RESULT_CANCELED, nothing is started and nothing is forwarded.
        assertEquals(-1, ActivityManagerService.get().obtainStubProcess(GUEST, "z", 0).vpid);
        assertEquals(ActivityManager.START_CANCELED, start(new Intent().setClassName(GUEST, GUEST + ".C")));
        assertArrayEquals(new int[]{5, Activity.RESULT_CANCELED}, caller.result);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(order.isEmpty());
    }

    @Test
    public void chooserIntentOpensTheHostChooser() throws Exception {
        Intent target = new Intent().setClassName(GUEST, GUEST + ".SecondActivity");
        // The chooser is replaced by the host's chooser activity. Picking item 0 starts SECOND
        // through the engine, with MAIN as caller.
        start(Intent.createChooser(target, "Open"));
        Intent chooser = (Intent) calls.get("startActivity")[3];
        assertEquals(HostSupervisorChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Robolectric.buildActivity(HostSupervisorChooserActivity.class, chooser).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity picked = createStarted();
        assertEquals(target.getComponent(), ActivityManagerHooksTest.record(picked).component);
        assertEquals(ActivityManagerHooksTest.MAIN, client().getCallingActivity(picked.getActivityToken()));
    }

    /**
     * Makes the system answer with a holder for the given authority and application flags, then
     * returns what the guest's lookup gives back.
     */
    ContentProviderHolder provider(String authority, int flags) throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = flags;
        ContentProviderHolder holder = new ContentProviderHolder(info);
        holder.provider = new GuestProvider().getIContentProvider();
        answers.put("getContentProvider", holder);
        return am().getContentProvider(null, GUEST, authority, 0, true);
    }

    @Test
    public void providerRouting() throws Exception {
        String host = app.getPackageName() + ".files", stub = app.getPackageName() + ".gaia.stub.p2";
        // A host authority and a host stub authority are returned exactly as the system answered,
        // and the stub authority is forwarded as is.
        assertSame(provider(host, 0), answers.get("getContentProvider"));
        assertSame(provider(stub, 0), answers.get("getContentProvider"));
        assertEquals(stub, calls.get("getContentProvider")[2]);
        // For a provider with FLAG_SYSTEM, the guest receives a provider object other than the
        // system's own binder.
        ContentProviderHolder system = provider("media", ApplicationInfo.FLAG_SYSTEM);
        assertNotSame(((ContentProviderHolder) answers.get("getContentProvider")).provider.asBinder(), system.provider);
        // An authority that is neither the guest's, the host's nor a system provider's gives null.
        assertNull(provider("com.example.other", 0));
        answers.remove("getContentProvider");
        // An external lookup of the guest's authority is sent to the system as the p0 stub
        // authority. With no answer set, it returns null.
        assertNull(am().getContentProviderExternal(GUEST + ".files", 0, null, "tag"));
        assertEquals(app.getPackageName() + ".gaia.stub.p0", calls.get("getContentProviderExternal")[0]);
    }

    @Test
    public void bindPublishAndUnbindRoundTrip() throws Exception {
        Intent service = new Intent().setClassName(GUEST, SyncService.class.getName());
        ComponentName[] name = new ComponentName[1];
        IBinder[] bound = new IBinder[1];
        IServiceConnection conn = new IServiceConnection.Stub() {
            @Override
            public void connected(ComponentName n, IBinder service, boolean dead) {
                name[0] = n;
                bound[0] = service;
            }
        };
        // Returns 1. The system receives a connection other than the guest's and a StubService.P1
        // intent, because SyncService runs in ":sync".
        assertEquals(1, am().bindService(ActivityThread.currentActivityThread().getApplicationThread(),
                main.getActivityToken(), service, null, conn, 1L, GUEST, 0));
        Object[] system = calls.get("bindService");
        assertNotSame(conn, system[4]);
        Intent stub = (Intent) system[2];
        assertEquals(StubService.P1.class.getName(), stub.getComponent().getClassName());
        // The stub's onBind returns null to the system because the engine hands the guest binder
        // to the connection itself, so publishService is never forwarded. During the guest's
        // onBind the process type was SERVICE, and its hooked call saw GUEST's process first.
        assertNull(Robolectric.buildService(StubService.P1.class, stub).create().get().onBind(stub));
        assertEquals("SERVICE " + GUEST, GuestService.state);
        assertEquals(GaiaEnvironment.ProcessType.GUEST, GaiaEnvironment.get().getProcessType());
        assertEquals(GUEST, GProcessClient.get().getProcess().processName); // the ":sync" service's run is over
        assertNull(calls.get("publishService"));
        assertSame(GuestService.BINDER, bound[0]);
        assertEquals(service.getComponent(), name[0]);
        // peekService returns the guest binder while it is bound.
        assertSame(GuestService.BINDER, am().peekService(service, null, GUEST));
        // Unbinding forwards the same connection object that bindService sent. After that the
        // binder is gone and the guest service is destroyed.
        assertTrue(am().unbindService(conn));
        assertSame(system[4], calls.get("unbindService")[0]);
        assertNull(am().peekService(service, null, GUEST));
        assertEquals("destroyed " + GUEST, GuestService.state);
    }
}

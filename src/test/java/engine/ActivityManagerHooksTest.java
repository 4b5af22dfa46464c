/*
 * Exercises the engine's hooked activity manager, task manager and activity client from inside the
 * guest process that EngineTestBase has already launched into. Each test makes a call through
 * am(), atm() or client(). It then checks the engine's own records (client records, installed
 * packages, stub processes) against the recording maps calls and order, which show whether the
 * call reached the system and with which arguments. An empty order means the engine answered by
 * itself. A name in order means the call was forwarded, usually with guest package names swapped
 * for the host's. Every test assumes MAIN is running in StubActivity.P0 and that order was cleared
 * after setup.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.app.ContentProviderHolder;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.IBinder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.seltatra.gaia.client.stub.StubActivity;
import com.seltatra.gaia.client.stub.StubService;
import com.seltatra.gaia.ui.RunningProcessesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import core.GaiaContext;
import core.GaiaEnvironment;
import installer.ProcessController;
import manager.ActivityManagerService;
import manager.ClientRecord;

/** The app engine's hooks as a guest app uses them, through the installed proxy of the guest app bound by its stub activity. */
public class ActivityManagerHooksTest extends EngineTestBase {
    /**
     * Components as the guest declares them. The engine's records report these, not the stub
     * classes that actually run.
     */
    static final ComponentName MAIN = new ComponentName(GUEST, GUEST + ".MainActivity");
    /**
     * Declared in the ":second" process, so starting it needs another stub process slot.
     */
    static final ComponentName SECOND = new ComponentName(GUEST, GUEST + ".SecondActivity");

    /**
     * Looks up the engine's record by activity token. It returns null once the engine has dropped
     * the activity, which the finish and destroy checks rely on.
     */
    static ClientRecord record(Activity a) {
        return ActivityManagerService.get().getClientRecord(a.getActivityToken());
    }

    /**
     * Starts SECOND from MAIN with result token main, who "who" and request code 7, then builds
     * the stub activity the engine queued. createStarted clears order, so callers see only the
     * calls made after this.
     */
    Activity startSecond() throws Exception {
        assertEquals(0, atm().startActivity(null, GUEST, null, new Intent().setComponent(SECOND), null,
                main.getActivityToken(), "who", 7, 0, null, null));
        return createStarted();
    }

    @Test
    public void installLaunchBindAndUninstall() throws Exception {
        // MAIN was given the first stub slot, P0.
        assertEquals(StubActivity.P0.class, main.getClass());
        // The record ties the stub instance to the guest component, not to the stub's own name.
        assertSame(main, record(main).activity);
        assertEquals(MAIN, record(main).component);
        // Binding switched the process type to GUEST and pointed GaiaContext at the guest's
        // package context, whose label comes from the manifest's android:label.
        assertEquals(GaiaEnvironment.ProcessType.GUEST, GaiaEnvironment.get().getProcessType());
        assertEquals(GUEST, GaiaContext.get().context.getPackageName());
        assertEquals("Guest", GaiaContext.get().context.getApplicationInfo().nonLocalizedLabel);
        // A path with no file reports failure instead of throwing.
        assertTrue(ProcessController.get().installPackage("/no/such.apk", 0).isFailed());
        // Uninstalling finishes the guest's running activities. A second uninstall returns false
        // because the package is gone.
        assertTrue(ProcessController.get().uninstallPackage(GUEST));
        assertTrue(main.isFinishing());
        assertNull(ProcessController.get().getPackage(GUEST));
        assertFalse(ProcessController.get().uninstallPackage(GUEST));
    }

    @Test
    public void hooksApplyByNameWhereSupported() throws Exception {
        // In the guest process the hook answers from the engine's process list, so the guest's own
        // process comes first and nothing is forwarded.
        assertEquals(GUEST, am().getRunningAppProcesses().get(0).processName);
        // isUserAMonkey has no hook and passes straight through, so it is the only name recorded.
        am().isUserAMonkey();
        assertEquals(List.of("isUserAMonkey"), order);
        // Once the process type is HOST, the same call is forwarded and returns the proxy's
        // default null for an object result.
        GaiaEnvironment.get().setProcessType(GaiaEnvironment.ProcessType.HOST);
        assertNull(am().getRunningAppProcesses());
        assertEquals(List.of("isUserAMonkey", "getRunningAppProcesses"), order);
    }

    @Test
    public void guestStartsGuestActivityInItsOwnStubProcess() throws Exception {
        Activity second = startSecond();
        // The engine handled the start alone; the system saw nothing.
        assertEquals(List.of(), order);
        // SECOND runs in its own process, so it gets the next stub slot, P1, and a process named
        // after the guest package plus its suffix.
        assertEquals(StubActivity.P1.class, second.getClass());
        assertEquals(SECOND, record(second).component);
        assertEquals(GUEST + ":second", record(second).process.processName);
        // An install-APK view intent and a package delete intent from the guest are both taken by
        // the engine and return 0. The delete uninstalls the guest itself, and neither reaches the
        // system.
        Intent apk = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("file://" + apk()),
                "application/vnd.android.package-archive");
        assertEquals(0, atm().startActivity(null, GUEST, null, apk, apk.getType(), null, null, 0, 0, null, null));
        assertEquals(0, atm().startActivity(null, GUEST, null, new Intent(Intent.ACTION_DELETE,
                android.net.Uri.parse("package:" + GUEST)), null, null, null, 0, 0, null, null));
        assertNull(ProcessController.get().getPackage(GUEST));
        assertEquals(List.of(), order);
    }

    @Test
    public void activityRecordsAnswerForTheGuest() throws Exception {
        Activity second = startSecond();
        IBinder token = second.getActivityToken();
        // These answers come from the engine's records: the caller is MAIN because startSecond
        // passed main's token, and SECOND shares MAIN's task.
        assertEquals(MAIN, client().getCallingActivity(token));
        assertEquals(GUEST, client().getCallingPackage(token));
        assertEquals(record(main).taskId, am().getTaskForActivity(token, false));
        assertEquals(List.of(), order);
        // finishActivity drops the engine's record and is also forwarded to the system.
        client().finishActivity(token, 0, null, 0);
        assertEquals(List.of("finishActivity"), order);
        assertNull(record(second));
        // activityDestroyed for MAIN removes its record in the same way.
        client().activityDestroyed(main.getActivityToken());
        assertNull(record(main));
    }

    @Test
    public void tasksShowTheGuestActivities() throws Exception {
        startSecond();
        // The system's recent-task list holds one entry with MAIN's task id. The hook fills it in
        // from the engine's records: base MAIN (the first activity in the task), top SECOND (the
        // latest), and base intent MAIN.
        ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
        recent.id = recent.taskId = record(main).taskId;
        shadowOf(app.getSystemService(ActivityManager.class)).setRecentTasks(List.of(recent));
        ActivityManager.RecentTaskInfo shown = (ActivityManager.RecentTaskInfo) atm().getRecentTasks(5, 0, 0).getList().get(0);
        assertEquals(MAIN, shown.baseActivity);
        assertEquals(SECOND, shown.topActivity);
        assertEquals(MAIN, shown.baseIntent.getComponent());
        // The forwarded description replaces the guest's "x" with the guest's label plus "
        // [Hidden]" and adds an icon.
        client().setTaskDescription(main.getActivityToken(), new ActivityManager.TaskDescription("x"));
        ActivityManager.TaskDescription td = (ActivityManager.TaskDescription) calls.get("setTaskDescription")[1];
        assertEquals("Guest [Hidden]", td.getLabel());
        assertNotNull(td.getIcon());
        // The package argument reaches the system as the host's package, not GUEST.
        atm().getAppTasks(GUEST);
        assertEquals(app.getPackageName(), calls.get("getAppTasks")[0]);
    }

    @Test
    public void guestProcessesAreListedAndEnded() throws Exception {
        Activity second = startSecond();
        // One process for MAIN and one for ":second".
        assertEquals(2, am().getRunningAppProcesses().size());
        // Killing a process by name finishes the activities in it and leaves only the main guest
        // process listed.
        am().killApplicationProcess(GUEST + ":second", app.getApplicationInfo().uid);
        assertTrue(second.isFinishing());
        assertEquals(GUEST, am().getRunningAppProcesses().get(0).processName);
        // forceStopPackage finishes every guest activity and leaves no process. None of these
        // calls is forwarded.
        am().forceStopPackage(GUEST, 0);
        assertTrue(main.isFinishing());
        assertTrue(am().getRunningAppProcesses().isEmpty());
        assertEquals(List.of(), order);
        // MAIN is relaunched so that RunningProcessesActivity has a process to show. Its first
        // content child lists each process on its own line, indented by two spaces.
        launch(new Intent().setComponent(MAIN));
        Activity screen = Robolectric.buildActivity(RunningProcessesActivity.class).setup().get();
        assertTrue(((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText()
                .toString().contains("  " + GUEST + "\n"));
        // After killAllProcesses the engine's list, queried with -1, is empty.
        ProcessController.get().killAllProcesses();
        assertTrue(ActivityManagerService.get().getRunningAppProcesses(-1).isEmpty());
    }

    @Test
    public void guestProviderRunsInAStubProcess() throws Exception {
        // The system will answer getContentProvider with a holder wrapping a GuestProvider binder.
        ContentProviderHolder stub = new ContentProviderHolder(new ProviderInfo());
        stub.provider = new GuestProvider().getIContentProvider();
        answers.put("getContentProvider", stub);
        // The guest asks for its own authority. The system is sent the host's stub authority for
        // slot p0 and the host package instead.
        ContentProviderHolder h = am().getContentProvider(null, GUEST, GUEST + ".files", 0, true);
        assertEquals("com.seltatra.hider.gaia.stub.p0", calls.get("getContentProvider")[2]);
        assertEquals(app.getPackageName(), calls.get("getContentProvider")[1]);
        // The holder handed back carries the guest's authority. Its binder is a local
        // GuestProvider whose context is the guest package, so it is the provider the engine
        // created in the stub process.
        assertEquals(GUEST + ".files", h.info.authority);
        ContentProvider guest = ContentProvider.coerceToLocalContentProvider(h.provider);
        assertEquals(GuestProvider.class, guest.getClass());
        assertEquals(GUEST, guest.getContext().getPackageName());
    }

    @Test
    public void broadcastsReachGuestReceiversThroughTheEngine() throws Exception {
        List<Intent> got = new ArrayList<>(), results = new ArrayList<>();
        // This receiver records each delivery, then finishes on another thread with result code 7
        // and data "set".
        IIntentReceiver result = receiver(results), receiver = new IIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent i, int code, String data, Bundle extras, boolean ordered, boolean sticky, int user) {
                got.add(i);
                Thread t = new Thread(() -> { // the receiver finishes on its own thread, outside the engine's hook
                    try {
                        am().finishReceiver(new GaiaContext.GaiaBinder(), 7, "set", null, false, 0);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // A receiver for a guest-only action stays inside the engine, so nothing is forwarded.
        am().registerReceiverWithFeature(null, GUEST, null, null, receiver, new IntentFilter(GUEST + ".PING"), null, 0, 0);
        assertEquals(List.of(), order);
        // One guest action and one system action, with permission "perm". The system is sent only
        // SCREEN_ON, no permission and the host package as caller.
        IntentFilter filter = new IntentFilter(GUEST + ".PONG");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        am().registerReceiverWithFeature(null, GUEST, null, null, receiver(got), filter, "perm", 0, 0);
        Object[] system = calls.get("registerReceiverWithFeature");
        assertNull(system[6]);
        assertEquals(List.of(Intent.ACTION_SCREEN_ON), List.of(((IntentFilter) system[5]).getAction(0)));
        assertEquals(1, ((IntentFilter) system[5]).countActions());
        assertEquals(app.getPackageName(), system[1]);
        // An ordered PING with a result receiver is delivered by the engine to the registered
        // receiver exactly once. The receiver's finishReceiver code 7 and data "set" then reach
        // the result receiver, and the broadcast never goes to the system.
        am().broadcastIntentWithFeature(null, null, new Intent(GUEST + ".PING"), null, result, 0, null, null,
                null, null, null, -1, null, true, false, 0);
        assertEquals(GUEST + ".PING", got.get(0).getAction());
        assertEquals(1, got.size());
        assertEquals(1, results.size());
        assertEquals(7, results.get(0).getIntExtra("code", 0));
        assertEquals("set", results.get(0).getStringExtra("data"));
        assertNull(calls.get("broadcastIntentWithFeature"));
        // Unregistering forwards an object other than the guest's receiver. After that, a second
        // PING is no longer delivered.
        am().unregisterReceiver(receiver);
        assertFalse(calls.get("unregisterReceiver")[0] == receiver);
        am().broadcastIntentWithFeature(null, null, new Intent(GUEST + ".PING"), null, null, 0, null, null,
                null, null, null, -1, null, false, false, 0);
        assertEquals(1, got.size());
        // An explicit broadcast reaches the manifest GuestReceiver. It turns the starting code 0
        // into 1 and reports GUEST as both its context package and the process its hooked call
        // saw.
        am().broadcastIntentWithFeature(null, null, new Intent().setClassName(GUEST, GuestReceiver.class.getName()), null,
                result, 0, null, null, null, null, null, -1, null, true, false, 0); // to the guest's manifest receiver
        assertEquals(1, results.get(1).getIntExtra("code", 0));
        assertEquals(GUEST + " " + GUEST, results.get(1).getStringExtra("data"));
    }

    /**
     * Records each intent with the result code and data stored as extras, so ordered-broadcast
     * results can be checked after delivery.
     */
    static IIntentReceiver receiver(List<Intent> got) {
        return new IIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent i, int code, String data, Bundle extras, boolean ordered, boolean sticky, int user) {
                got.add(i.putExtra("code", code).putExtra("data", data));
            }
        };
    }

    @Test
    public void guestServiceIsStartedListedAndStopped() throws Exception {
        Intent service = new Intent().setClassName(GUEST, GuestService.class.getName());
        // The guest is given back its own component, while the system is sent a StubService$P0
        // intent. That intent carries the service token in a bundle under SERVICE_TOKEN.
        assertEquals(service.getComponent(), am().startService(null, service, null, false, GUEST, null, 0));
        Intent stub = (Intent) calls.get("startService")[1];
        assertEquals("com.seltatra.gaia.client.stub.StubService$P0", stub.getComponent().getClassName());
        IBinder token = stub.getBundleExtra(ActivityManagerService.SERVICE_TOKEN).getBinder(ActivityManagerService.SERVICE_TOKEN);
        // Foreground notification id 5 is posted through NotificationManager under tag GUEST.
        am().setServiceForeground(service.getComponent(), token, 5,
                new Notification.Builder(app, "c").setContentTitle("guest").build(), 0, 0);
        assertEquals("guest", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GUEST, 5)
                .extras.getString(Notification.EXTRA_TITLE));
        // The engine lists the guest component as both started and foreground. Stopping it returns
        // 1 and empties the list.
        ActivityManager.RunningServiceInfo info = am().getServices(10, 0).get(0);
        assertEquals(service.getComponent(), info.service);
        assertTrue(info.started && info.foreground);
        assertEquals(1, am().stopService(null, service, null, 0));
        assertTrue(am().getServices(10, 0).isEmpty());
        am().startService(null, service, null, false, GUEST, null, 0); // started again: the system's second start of the stub
        Intent again = (Intent) calls.get("startService")[1];
        // Running the stub's start with startId 2 delivers the guest's onStartCommand, which saves
        // that id. stopServiceToken with the same id then returns true.
        Robolectric.buildService(StubService.P0.class, again).create().startCommand(0, 2);
        assertTrue(am().stopServiceToken(service.getComponent(), again.getBundleExtra(ActivityManagerService.SERVICE_TOKEN)
                .getBinder(ActivityManagerService.SERVICE_TOKEN), GuestService.startId));
    }

    @Test
    public void pendingIntentsHoldTheGuestIntent() throws Exception {
        // Three pending intents for activities in their own processes create no stub process yet.
        for (String name : new String[]{".A", ".B", ".C"}) am().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY,
                GUEST, null, null, null, 0, new Intent[]{new Intent().setClassName(GUEST, GUEST + name)}, null, 0, null, 0);
        assertEquals(1, am().getRunningAppProcesses().size()); // no process until sent
        Intent intent = new Intent().setComponent(SECOND);
        // Request code 3 for SECOND. The matching system PendingIntent targets StubActivity.P0,
        // with the guest intent's URI as its identifier, and FLAG_NO_CREATE finds that existing
        // one.
        IIntentSender sender = am().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY, GUEST, null,
                null, null, 3, new Intent[]{intent}, null, 0, null, 0);
        PendingIntent pi = PendingIntent.getActivity(app, 3, new Intent().setClassName(app.getPackageName(),
                StubActivity.P0.class.getName()).setIdentifier(intent.toUri(0)), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertSame(pi.getTarget(), sender);
        // The send carries a fill-in extra k=1 and main's token. The engine starts nothing itself;
        // the system performs the send.
        atm().startActivityIntentSender(null, sender, null, new Intent().putExtra("k", 1), null, main.getActivityToken(), "who", 4, 0, 0, null);
        assertNull(shadowOf(app).getNextStartedActivity()); // the engine starts nothing: the system sends
        // Building the stub from the saved intent stands for the system's delivery. The resulting
        // activity is SECOND, with the fill-in extra and MAIN as caller.
        Robolectric.buildActivity(StubActivity.P0.class, shadowOf(pi).getSavedIntent()).setup(); // the system's send
        Activity second = createStarted();
        assertEquals(1, record(second).intent.getIntExtra("k", 0));
        assertEquals(MAIN, client().getCallingActivity(second.getActivityToken()));
        // The same request code and an equal intent with FLAG_UPDATE_CURRENT return the same
        // sender.
        assertSame(sender, am().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY, GUEST, null,
                null, null, 3, new Intent[]{new Intent(intent).putExtra("k", 1)}, null, PendingIntent.FLAG_UPDATE_CURRENT, null, 0));
        // The system answers with the stub intent, and the engine maps it back to the guest's
        // SECOND.
        answers.put("getIntentForIntentSender", shadowOf(pi).getSavedIntent());
        assertEquals(SECOND, am().getIntentForIntentSender(sender).getComponent());
        assertTrue(am().isIntentSenderTargetedToPackage(sender));
        // Cancelling cancels the system PendingIntent, after which the sender is no longer treated
        // as targeted to the package.
        am().cancelIntentSender(sender);
        assertTrue(shadowOf(pi).isCanceled());
        assertFalse(am().isIntentSenderTargetedToPackage(sender));
        assertEquals(List.of("getIntentForIntentSender"), order);
        // A different action gives a new sender.
        assertNotSame(sender, am().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY, GUEST, null,
                null, null, 3, new Intent[]{new Intent("x").setComponent(SECOND)}, null, 0, null, 0));
    }

    @Test
    public void permissionsUsersAndPackageArguments() throws Exception {
        // The engine answers checkPermission itself. CAMERA is granted only while the host holds
        // it and the guest declares it. READ_CONTACTS is denied because the guest does not declare
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        assertEquals(PackageManager.PERMISSION_GRANTED, am().checkPermission(Manifest.permission.CAMERA, 1, 2));
        assertEquals(PackageManager.PERMISSION_DENIED, am().checkPermission(Manifest.permission.READ_CONTACTS, 1, 2));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_DENIED, am().checkPermission(Manifest.permission.CAMERA, 1, 2));
        // The system would answer -1, but the hook returns 0, which equals PERMISSION_GRANTED.
        answers.put("checkUriPermission", -1);
        assertEquals(0, am().checkUriPermission(null, 1, 2, 1, 0, null));
        UserInfo user = am().getCurrentUser();
        assertEquals(0, user.id);
        assertTrue(user.isPrimary());
        // Argument 6, the calling package, reaches the system as the host's package. The same
        // happens for addPackageDependency and setPackageAskScreenCompat.
        am().handleIncomingUser(1, 2, 0, false, false, "call", GUEST);
        assertEquals(app.getPackageName(), calls.get("handleIncomingUser")[6]);
        am().addPackageDependency(GUEST);
        assertEquals(app.getPackageName(), calls.get("addPackageDependency")[0]);
        atm().setPackageAskScreenCompat(GUEST, true);
        assertEquals(app.getPackageName(), calls.get("setPackageAskScreenCompat")[0]);
        assertFalse(am().updateConfiguration(null));
    }
}

/*
 * Stands in for the system activity manager for guest apps: hooks pass guest calls here, and each
 * is answered from in-memory records while the real work goes to host stub components. Guest
 * activities, services and manifest receivers run in one of STUB_PROCESSES stub process slots.
 * Each start creates a record and wraps the guest intent into a stub intent; the stub later claims
 * its record by id or token. Most methods lock the one shared instance, but calls that reach into
 * guests or start components run after the lock is released.
 */
package manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IActivityManager;
import android.app.NotificationManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.stub.StubActivity;
import com.seltatra.gaia.client.stub.StubReceiver;
import com.seltatra.gaia.client.stub.StubService;
import com.seltatra.gaia.client.stub.StubServiceConnection;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.StubProcessInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import config.AppConfig;
import core.GaiaContext;
import core.GaiaEnvironment;
import hook.HookInstaller;
import hook.MethodHook;
import intents.GuestIntentHelper;
import intents.IntentDeliveryCheck;

/**
 * The engine's activity manager: keeps in memory the guest activities and their tasks, the stub processes,
 * services and their connections, registered receivers and pending intents, and answers the hooks from them.
 */
public class ActivityManagerService {
    /**
     * Extra naming the starting record a stub activity claims. A broadcast stub carries the user
     * id under the same key.
     */
    public static final String RECORD_ID = "GaiaKey@_record_";
    /**
     * Key of the service token, used both as the intent extra and inside its Bundle.
     */
    public static final String SERVICE_TOKEN = "GaiaKey@_service_token_";
    public static final int STUB_PROCESSES = 4;
    public static ActivityManagerService impl;

    /**
     * Indexed by vpid; a null slot is free.
     */
    private final StubProcessInfo[] processes = new StubProcessInfo[STUB_PROCESSES];
    /**
     * Keyed by activity token. Insertion order makes a task's first record its root and its last
     * record its top.
     */
    private final Map<IBinder, ClientRecord> activities = new LinkedHashMap<>();
    /**
     * Records waiting for their stub activity, keyed by the id sent in RECORD_ID.
     */
    private final Map<Integer, ClientRecord> starting = new HashMap<>();
    private final Map<ComponentName, ServiceRecord> services = new LinkedHashMap<>();
    private final Map<StubReceiver, ReceiverRecord> receivers = new LinkedHashMap<>();
    /**
     * The latest sticky broadcast per action; a new one replaces the old.
     */
    private final Map<String, Intent> stickies = new LinkedHashMap<>();
    /**
     * Keyed by the binder of the host PendingIntent's target.
     */
    private final Map<IBinder, PendingRecord> pendings = new HashMap<>();
    private final Map<String, IInterface> providers = new HashMap<>();
    /**
     * Last record id handed out. Ids start at 1, so the RECORD_ID default of -1 never matches one.
     */
    private int nextId;
    /**
     * Result of the latest finishReceiver call. broadcastIntent clears it before each delivery and
     * reads it after.
     */
    private Object[] finished;

    static class ServiceRecord {
        final ComponentName name;
        final StubProcessInfo process;
        /**
         * Identifies this record in later calls from its stub service; compared by identity.
         */
        final IBinder token = new GaiaContext.GaiaBinder();
        final List<StubServiceConnection> connections = new ArrayList<>();
        final long activeSince = System.currentTimeMillis();
        IBinder binder;
        boolean started;
        /**
         * Counts starts; stopServiceToken compares its startId against this count.
         */
        int startId;
        /**
         * 0 means not in the foreground.
         */
        int foregroundId;

        ServiceRecord(ComponentName name, StubProcessInfo process) {
            this.name = name;
            this.process = process;
        }
    }

    static class ReceiverRecord {
        final IntentFilter filter;
        final StubProcessInfo process;

        ReceiverRecord(IntentFilter filter, StubProcessInfo process) {
            this.filter = filter;
            this.process = process;
        }
    }

    static class PendingRecord {
        final PendingIntent pendingIntent;
        final int type;
        final String packageName;
        final Intent intent;
        final int userId;
        /** What a guest's send kept for the stub activity that the system's send starts: intent, result request, options. */
        Object[] send;

        PendingRecord(PendingIntent pendingIntent, int type, String packageName, Intent intent, int userId) {
            this.pendingIntent = pendingIntent;
            this.type = type;
            this.packageName = packageName;
            this.intent = intent;
            this.userId = userId;
        }
    }

    public static synchronized ActivityManagerService get() {
        // Created lazily under the class lock. impl is public, so it can also be set directly.
        if (impl == null) impl = new ActivityManagerService();
        return impl;
    }

    private static Context host() {
        return AppConfig.getHostContext();
    }

    // Processes

    /** The stub process running (or now given to) a guest process; a slot no record uses is reused; vpid -1 when none is free. */
    public synchronized StubProcessInfo obtainStubProcess(String packageName, String processName, int userId) {
        int free = -1;
        for (int i = 0; i < STUB_PROCESSES; i++) {
            StubProcessInfo p = processes[i];
            // Remembers the first empty slot while still looking for a slot that already runs this
            // process name for this user; such a slot always wins.
            if (p == null && free < 0) free = i;
            if (p != null && p.processName.equals(processName) && p.userId == userId) return p;
        }
        // With no empty slot, a slot is taken over when no activity, starting, service or receiver
        // record points at its process. For example, with all four slots full and only slot 2
        // unused by records, free becomes 2 and the old info there is replaced.
        for (int i = 0; free < 0 && i < STUB_PROCESSES; i++) {
            StubProcessInfo o = processes[i];
            if (Stream.concat(activities.values().stream(), starting.values().stream()).noneMatch(r -> r.process == o)
                    && services.values().stream().noneMatch(s -> s.process == o)
                    && receivers.values().stream().noneMatch(r -> r.process == o)) free = i;
        }
        // free stays -1 when every slot is in use. The info is then returned but not stored, and
        // callers check vpid < 0 to give up.
        StubProcessInfo p = new StubProcessInfo(free, host().getPackageName(), packageName, processName, userId);
        if (free >= 0) processes[free] = p;
        return p;
    }

    /** The guest processes of a user (of every user for userId -1). */
    public synchronized List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(int userId) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (StubProcessInfo p : processes) {
            if (p == null || (userId != -1 && p.userId != userId)) continue;
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo(p.processName, p.pid, new String[]{p.packageName});
            // Every guest process reports the host's uid.
            info.uid = host().getApplicationInfo().uid;
            // Foreground when any activity record lives in that process, otherwise cached;
            // services do not raise it.
            info.importance = activities.values().stream().anyMatch(r -> r.process == p)
                    ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            list.add(info);
        }
        return list;
    }

    public synchronized void killApplicationProcess(String processName, int uid) {
        for (StubProcessInfo p : processes) {
            // Matches by process name only, across all users.
            if (p != null && p.processName.equals(processName)) kill(p);
        }
    }

    /** Ends the processes of a guest package (for userId -1, of every user). */
    public synchronized void forceStopPackage(String pkg, int userId) {
        for (StubProcessInfo p : processes) {
            if (p != null && p.packageName.equals(pkg) && (userId == -1 || p.userId == userId)) kill(p);
        }
        // The package's pending intent records are forgotten for every user, whatever userId is.
        pendings.values().removeIf(r -> r.packageName.equals(pkg));
    }

    public synchronized void killAllProcesses() {
        for (StubProcessInfo p : processes) {
            if (p != null) kill(p);
        }
    }

    private void kill(StubProcessInfo p) {
        // Frees the slot first, then drops every record bound to the process. Activities are
        // iterated through a copy because records are removed inside the loop, and each is
        // finished through its stub after removal.
        processes[p.vpid] = null;
        for (ClientRecord r : new ArrayList<>(activities.values())) {
            if (r.process != p) continue;
            activities.remove(r.token);
            if (r.activity != null) r.activity.finish();
        }
        starting.values().removeIf(r -> r.process == p);
        services.values().removeIf(s -> s.process == p);
        receivers.values().removeIf(r -> r.process == p);
    }

    // Activities

    public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int userId) {
        // Only explicit intents naming an installed guest activity are handled; anything else
        // returns START_CANCELED, as does a full set of stub slots.
        ResolveInfo info = MethodHook.resolveGuestActivity(intent);
        Intent stub = info == null ? null : prepareActivityIntent(intent, info.activityInfo, resultTo, requestCode, userId);
        if (stub == null) return ActivityManager.START_CANCELED;
        ClientRecord caller = getClientRecord(resultTo);
        // The stub is started from the caller's stub activity when there is one and NEW_TASK is
        // not set, so the guest lands in the caller's task. Otherwise it is started from the host
        // context, which needs NEW_TASK.
        if (caller != null && caller.activity != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            caller.activity.startActivity(stub, options);
        } else {
            host().startActivity(stub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
        }
        return ActivityManager.START_SUCCESS;
    }

    /** A record for the guest activity and the intent of the stub activity that will run it. */
    private synchronized Intent prepareActivityIntent(Intent intent, ActivityInfo info, IBinder resultTo,
                                                      int requestCode, int userId) {
        StubProcessInfo p = obtainStubProcess(info.packageName, info.processName, userId);
        if (p.vpid < 0) return null;
        ClientRecord caller = activities.get(resultTo);
        ClientRecord r = new ClientRecord();
        r.packageName = info.packageName;
        r.component = new ComponentName(info.packageName, info.name);
        r.intent = new Intent(intent);
        // A result target is kept only for a non-negative requestCode, as with
        // startActivityForResult; -1 means no result.
        r.resultTo = requestCode >= 0 ? resultTo : null;
        // When the start does not come from a known guest activity, the host counts as the caller.
        r.callingPackage = caller != null ? caller.packageName : host().getPackageName();
        // The record joins the caller's task unless NEW_TASK is set. Otherwise attachActivity
        // takes the task from the stub activity.
        if (caller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) r.taskId = caller.taskId;
        r.userId = userId;
        r.process = p;
        // Each record gets a fresh id (the third start gets 3, for example), and the stub intent
        // carries it back through RECORD_ID.
        starting.put(++nextId, r);
        return GuestIntentHelper.wrap(new Intent().setClassName(p.spacePkgName, StubActivity.class.getName() + "$P" + p.vpid)
                .putExtra(RECORD_ID, nextId), r.intent);
    }

    /** Called by a stub activity when created: gives the record its token and activity and binds the guest. */
    public ClientRecord attachActivity(Activity activity) throws ReflectiveOperationException {
        ClientRecord r;
        synchronized (this) {
            // Each record is claimed once: it is removed from starting here, so a second stub with
            // the same id gets null.
            r = starting.remove(activity.getIntent().getIntExtra(RECORD_ID, -1));
            if (r == null) return null;
            r.token = activity.getActivityToken();
            r.activity = activity;
            if (r.taskId == -1) r.taskId = activity.getTaskId();
            activities.put(r.token, r);
        }
        // The record is already in activities when the guest is bound, so hooks triggered by
        // binding can find it by token.
        GProcessClient.get().bindApplication(r.process, GaiaEnvironment.ProcessType.GUEST);
        return r;
    }

    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int userId) {
        for (Intent intent : intents) {
            // Each intent is started with requestCode -1, so none returns a result. The loop stops
            // at the first failure, and the activities already started stay started.
            int r = startActivity(intent, resultTo, null, -1, options, userId);
            if (r != ActivityManager.START_SUCCESS) return r;
        }
        return ActivityManager.START_SUCCESS;
    }

    public void startHostActivity(Intent intent) {
        // The intent is copied so the caller's own intent does not gain NEW_TASK.
        host().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A guest sends an activity pending intent: the send is kept for the stub activity that the system's send starts. */
    public synchronized void startActivityIntentSender(IBinder sender, Intent fillInIntent, String resolvedType, IBinder resultTo,
                                          String resultWho, int requestCode, int flagsMask, int flagsValues, Bundle options) {
        PendingRecord p = pendings.get(sender);
        if (p == null || p.type != ActivityManager.INTENT_SENDER_ACTIVITY) return;
        Intent intent = new Intent(p.intent);
        // fillIn with flags 0 only fills fields the pending intent left empty.
        if (fillInIntent != null) intent.fillIn(fillInIntent, 0);
        // Flags inside flagsMask are taken from flagsValues and the rest are kept. For example, a
        // mask of NEW_TASK with values 0 clears NEW_TASK.
        intent.setFlags((intent.getFlags() & ~flagsMask) | (flagsValues & flagsMask));
        // Only the latest send is kept, and startSentActivity consumes it once.
        p.send = new Object[]{intent, resultTo, resultWho, requestCode, options};
    }

    /** Starts the guest activity of a pending intent with what a guest's send of it kept; false if no send was kept. */
    public boolean startSentActivity(Intent guest) {
        Object[] send = null;
        int userId = 0;
        synchronized (this) {
            for (PendingRecord p : pendings.values()) {
                // The guest intent is matched by filterEquals, so extras do not count. The first
                // matching record with a kept send wins, and its send is cleared so it cannot
                // start twice.
                if (p.send == null || !p.intent.filterEquals(guest)) continue;
                send = p.send;
                p.send = null;
                userId = p.userId;
                break;
            }
        }
        if (send == null) return false;
        // The kept fields are unpacked in the order startActivityIntentSender stored them.
        startActivity((Intent) send[0], (IBinder) send[1], (String) send[2], (int) send[3], (Bundle) send[4], userId);
        return true;
    }

    public synchronized ClientRecord getClientRecord(IBinder token) {
        // A null token returns null before the map is consulted.
        return token == null ? null : activities.get(token);
    }

    public void sendCanceledResult(IBinder resultTo, String resultWho, int requestCode) {
        ClientRecord caller = getClientRecord(resultTo);
        if (caller == null || caller.activity == null) return;
        try {
            // The caller receives RESULT_CANCELED with no data through Activity's private
            // dispatchActivityResult. A reflection failure becomes an IllegalStateException.
            java.lang.reflect.Method m = Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            m.setAccessible(true);
            m.invoke(caller.activity, resultWho, requestCode, Activity.RESULT_CANCELED, null, "start failed");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void activityDestroyed(IBinder token) {
        activities.remove(token);
    }

    /** The record goes once the finish is done (see afterFinishActivity). */
    public void finishActivity(IBinder token) {
    }

    /** After a finish: with FINISH_TASK_WITH_ACTIVITY (2), or 1 on the task's root, the whole task goes. */
    public synchronized void afterFinishActivity(IBinder token, int finishTask) {
        ClientRecord r = activities.get(token);
        if (r == null) return;
        // A task's root is its first record in insertion order. r is itself in the map, so a
        // record is always found.
        boolean root = activities.values().stream().filter(o -> o.taskId == r.taskId).findFirst().get() == r;
        // finishTask 2 drops the whole task; 1 drops it only when r is the root. For example,
        // finishing a task's second activity with 1 removes just that activity.
        if (finishTask == 2 || (finishTask == 1 && root)) activities.values().removeIf(o -> o.taskId == r.taskId);
        activities.remove(token);
    }

    public synchronized String getCallingPackage(IBinder token) {
        ClientRecord r = activities.get(token);
        // The calling package is given only to an activity that was started for a result.
        return r == null || r.resultTo == null ? null : r.callingPackage;
    }

    public synchronized ComponentName getCallingActivity(IBinder token) {
        ClientRecord r = activities.get(token);
        // The caller is found through resultTo, so the answer is null unless a guest activity
        // started this one for a result.
        ClientRecord caller = r == null ? null : activities.get(r.resultTo);
        return caller == null ? null : caller.component;
    }

    public synchronized int getTaskForActivity(IBinder token) {
        ClientRecord r = activities.get(token);
        return r == null ? -1 : r.taskId;
    }

    public synchronized ComponentName getActivityClassForToken(IBinder token) {
        ClientRecord r = activities.get(token);
        return r == null ? null : r.component;
    }

    public synchronized String getPackageForToken(IBinder token) {
        ClientRecord r = activities.get(token);
        return r == null ? null : r.packageName;
    }

    /** The guest activities of a host task, or null when it runs none. */
    public synchronized GaiaTaskInfo getTaskInfo(int taskId) {
        GaiaTaskInfo info = null;
        // Base is the task's first record and top its last, by insertion order.
        for (ClientRecord r : activities.values()) {
            if (r.taskId != taskId) continue;
            if (info == null) {
                info = new GaiaTaskInfo();
                info.baseActivity = r.component;
                info.baseIntent = r.intent;
            }
            info.topActivity = r.component;
        }
        return info;
    }

    // Content providers

    /** The guest's own provider (created on first use) for a stub provider handed out for it. */
    public synchronized IInterface getStubProvider(int userId, ProviderInfo info) {
        // One provider per authority: created by class name on first request and kept, so later
        // calls get the same interface.
        IInterface provider = providers.get(info.authority);
        if (provider == null) {
            try {
                ContentProvider p = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                // attachInfo runs the provider's onCreate. outsideHook lets the provider's own
                // framework calls be hooked, even though this is reached from inside a hook.
                HookInstaller.outsideHook(() -> p.attachInfo(GProcessClient.createGuestContext(info.applicationInfo), info));
                providers.put(info.authority, provider = p.getIContentProvider());
            } catch (ReflectiveOperationException e) {
                // A provider that cannot be instantiated gives null and is not cached, so the next
                // request tries again.
                return null;
            }
        }
        return provider;
    }

    // Broadcasts

    public synchronized Intent registerReceiver(IInterface caller, StubReceiver receiver, IntentFilter filter, String permission) {
        // A null receiver only queries stickies. A registered receiver is stored with the current
        // stub process, and broadcastIntent treats a null process as matching every user.
        if (receiver != null) receivers.put(receiver, new ReceiverRecord(filter, GProcessClient.get().getProcess()));
        for (Intent sticky : stickies.values()) {
            // Returns the first stored sticky the filter matches; a negative match result means no
            // match.
            if (filter.match(host().getContentResolver(), sticky, true, "Gaia") >= 0) return sticky;
        }
        return null;
    }

    public synchronized void unregisterReceiver(StubReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Delivers to the matching registered guest receivers through their own IIntentReceiver and to the guest manifest
     * receiver that the intent's component names (runReceiver), then to resultTo; a
     * serialized broadcast goes in order, each receiver getting the result the one before gave through finishReceiver.
     */
    public int broadcastIntent(Intent intent, StubReceiver resultTo, int resultCode, String resultData, Bundle resultExtras,
                               boolean serialized, boolean sticky, int userId) throws RemoteException {
        List<Object> targets = new ArrayList<>();
        synchronized (this) {
            // Clears any result left from an earlier broadcast, so the first receiver is not taken
            // to have finished.
            finished = null;
            // Stickies are stored by action only, so a later sticky with the same action replaces
            // the earlier one.
            if (sticky) stickies.put(intent.getAction(), new Intent(intent));
            receivers.forEach((r, rec) -> {
                // Targets are collected under the lock and delivered after it is released.
                if ((rec.process == null || rec.process.userId == userId)
                        && rec.filter.match(host().getContentResolver(), intent, true, "Gaia") >= 0) targets.add(r);
            });
        }
        ActivityInfo manifestReceiver = MethodHook.resolveGuestReceiver(intent);
        // The manifest receiver named by an explicit intent is delivered last.
        if (manifestReceiver != null) targets.add(manifestReceiver);
        for (Object r : targets) {
            if (r instanceof StubReceiver) {
                ((StubReceiver) r).original.performReceive(new Intent(intent), resultCode, resultData, resultExtras, serialized, sticky, userId);
            } else {
                runReceiver((ActivityInfo) r, new Intent(intent), resultCode, resultData, resultExtras, serialized, sticky, userId);
            }
            Object[] f;
            synchronized (this) {
                f = finished;
                finished = null;
            }
            // Without a finish result, or for a broadcast that is not serialized, the next
            // receiver gets the same values. Serialized to A then B: if A finishes with code 5, B
            // receives 5; if A aborts, B is skipped and resultTo gets A's result.
            if (!serialized || f == null) continue;
            resultCode = (int) f[0];
            resultData = (String) f[1];
            resultExtras = (Bundle) f[2];
            if ((boolean) f[3]) break;
        }
        if (resultTo != null) {
            // resultTo receives the final values as a plain delivery that is not ordered.
            resultTo.original.performReceive(new Intent(intent), resultCode, resultData, resultExtras, false, sticky, userId);
        }
        return ActivityManager.BROADCAST_SUCCESS;
    }

    /**
     * Runs a guest's manifest receiver as the framework's ActivityThread does: created in its stub process with the
     * guest's context, onReceive run with its own calls hooked, then its finish (token a GaiaBinder) sent through the
     * hooked activity manager, which hands the result to finishReceiver.
     */
    private void runReceiver(ActivityInfo info, Intent intent, int resultCode, String resultData, Bundle resultExtras,
                             boolean ordered, boolean sticky, int userId) {
        StubProcessInfo p = obtainStubProcess(info.packageName, info.processName, userId);
        // Without a free stub slot the receiver does not run.
        if (p.vpid < 0) return;
        try {
            GProcessClient.get().runIn(p, GaiaEnvironment.ProcessType.GUEST, () -> {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.name).getDeclaredConstructor().newInstance();
                BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(resultCode, resultData, resultExtras,
                        BroadcastReceiver.PendingResult.TYPE_COMPONENT, ordered, sticky, new GaiaContext.GaiaBinder(), userId, 0);
                IActivityManager am = HookInstaller.activityManager();
                receiver.setPendingResult(result);
                HookInstaller.outsideHook(() -> {
                    receiver.onReceive(GProcessClient.createGuestContext(info.applicationInfo), intent);
                    // A receiver that called goAsync has taken its pending result and must finish
                    // it itself later. Otherwise the result is finished here with whatever the
                    // receiver set.
                    if (receiver.getPendingResult() != null) result.sendFinished(am);
                });
                return null;
            });
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a receiver class that cannot be loaded or created,
            // become IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** A receiver's result, taken by broadcastIntent for the next receiver of a serialized broadcast. */
    public synchronized void finishReceiver(IBinder peerToken, int resultCode, String resultData, Bundle resultExtras, boolean abort, int flags) {
        // Only the latest call's result is kept, as [code, data, extras, abort].
        finished = new Object[]{resultCode, resultData, resultExtras, abort};
    }

    // Services

    private ServiceRecord serviceFor(Intent service) {
        ResolveInfo info = MethodHook.resolveGuestService(service);
        // Records are keyed by component, so one resolution finds the record whichever stub
        // started it.
        return info == null ? null : services.get(ComponentUtils.toComponentName(info.serviceInfo));
    }

    private ServiceRecord serviceFor(IBinder token) {
        for (ServiceRecord s : services.values()) {
            // Compared by identity, because tokens are the records' own binder objects.
            if (s.token == token) return s;
        }
        return null;
    }

    /** The record of a guest service and the intent of the stub service that runs it; null if none can. */
    public synchronized Intent prepareServiceIntent(Intent service, String callingPackage, boolean requireForeground, int userId) {
        ResolveInfo info = MethodHook.resolveGuestService(service);
        if (info == null) return null;
        ServiceInfo si = info.serviceInfo;
        ComponentName name = ComponentUtils.toComponentName(si);
        ServiceRecord s = services.get(name);
        // A record is created once per component and takes a stub slot; a repeat call reuses the
        // record and its process.
        if (s == null) {
            StubProcessInfo p = obtainStubProcess(si.packageName, si.processName, userId);
            if (p.vpid < 0) return null;
            s = new ServiceRecord(name, p);
            services.put(name, s);
        }
        Bundle token = new Bundle();
        // The token goes into a Bundle through putBinder, and the Bundle goes into the intent
        // extra.
        token.putBinder(SERVICE_TOKEN, s.token);
        return GuestIntentHelper.wrap(new Intent().setClassName(s.process.spacePkgName, StubService.class.getName() + "$P" + s.process.vpid)
                .putExtra(SERVICE_TOKEN, token).putExtra(IntentDeliveryCheck.EXTRA_REQUIRE_FOREGROUND, requireForeground), new Intent(service));
    }

    public synchronized ComponentName startService(IInterface caller, Intent service, int userId) {
        ServiceRecord s = serviceFor(service);
        if (s == null) return null;
        s.started = true;
        // Each start raises startId, so two starts give 2, and stopServiceToken with startId 1
        // then fails.
        s.startId++;
        return s.name;
    }

    /** The start id the engine gave the latest start of a guest service (stopServiceToken checks it). */
    public synchronized int getServiceStartId(IBinder token) {
        ServiceRecord s = serviceFor(token);
        return s == null ? 0 : s.startId;
    }

    public synchronized int stopService(IInterface caller, Intent service) {
        ServiceRecord s = serviceFor(service);
        // Returns 0 when no record exists and 1 after stopping.
        if (s == null) return 0;
        stop(s);
        return 1;
    }

    /** Stopped and unbound: the record goes and the guest service is destroyed. */
    private void stop(ServiceRecord s) {
        s.started = false;
        // A stopped service with bound connections stays; unbinding its last connection later
        // stops it.
        if (!s.connections.isEmpty()) return;
        services.remove(s.name);
        StubService.destroy(s.token);
    }

    public synchronized boolean stopServiceToken(ComponentName className, IBinder token, int startId) {
        ServiceRecord s = serviceFor(token);
        // A negative startId skips the check, so the service stops whatever its count.
        if (s == null || (startId >= 0 && startId != s.startId)) return false;
        stop(s);
        return true;
    }

    public synchronized StubProcessInfo getServiceProcess(IBinder token) {
        ServiceRecord s = serviceFor(token);
        return s == null ? null : s.process;
    }

    public synchronized boolean isServiceToken(IBinder token) {
        return serviceFor(token) != null;
    }

    public int bindService(IBinder caller, IBinder token, Intent service, StubServiceConnection connection,
                           long flags, String callingPackage, int userId) throws RemoteException {
        ServiceRecord s;
        synchronized (this) {
            s = serviceFor(service);
            if (s == null) return 0;
            // The connection is recorded under the lock and notified after the lock is released.
            s.connections.add(connection);
        }
        // When the binder is already published, the connection gets it at once; otherwise
        // publishService delivers it later.
        if (s.binder != null) connection.original.connected(s.name, s.binder, false);
        return 1;
    }

    /** The guest service's binder arrives: every connection of the guest gets it through its own IServiceConnection. */
    public void publishService(IBinder token, Intent intent, IBinder service) throws RemoteException {
        List<StubServiceConnection> connections;
        ServiceRecord s;
        synchronized (this) {
            s = serviceFor(token);
            if (s == null) return;
            s.binder = service;
            // Connections are copied under the lock and notified after it is released.
            connections = new ArrayList<>(s.connections);
        }
        for (StubServiceConnection c : connections) c.original.connected(s.name, service, false);
    }

    public synchronized boolean unbindService(StubServiceConnection connection) {
        for (ServiceRecord s : services.values()) {
            if (s.connections.remove(connection)) {
                // The connection is removed from the first record that holds it. A service that
                // was never started is then stopped, which removes the record only when no
                // connections remain.
                if (!s.started) stop(s);
                return true;
            }
        }
        return false;
    }

    public synchronized void unbindFinished(IBinder token, Intent service, boolean doRebind) {
        ServiceRecord s = serviceFor(token);
        // The binder is dropped only when no connection is left and no rebind is requested, so the
        // next bind waits for a new publish.
        if (s != null && s.connections.isEmpty() && !doRebind) s.binder = null;
    }

    public synchronized void serviceDoneExecuting(IBinder token, int type, int startId, int res) {
        ServiceRecord s = serviceFor(token);
        // A finished stop removes the record.
        if (s != null && type == android.app.ActivityThread.SERVICE_DONE_EXECUTING_STOP) services.remove(s.name);
    }

    public synchronized IBinder peekService(Intent service, int userId) {
        ServiceRecord s = serviceFor(service);
        return s == null ? null : s.binder;
    }

    public synchronized void setServiceForeground(IBinder token, int id, Notification notification) {
        ServiceRecord s = serviceFor(token);
        if (s == null) return;
        s.foregroundId = id;
        // Posted through the host's NotificationManager with the guest package as tag, so the same
        // id from two guests does not collide.
        host().getSystemService(NotificationManager.class).notify(s.name.getPackageName(), id, notification);
    }

    public synchronized ParceledListSlice<ActivityManager.RunningServiceInfo> getServices(int maxNum, int flags, int userId) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceRecord s : services.values()) {
            // Adding stops at maxNum, and records of other users are skipped.
            if (list.size() >= maxNum || s.process.userId != userId) continue;
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = s.name;
            info.process = s.process.processName;
            info.pid = s.process.pid;
            info.uid = host().getApplicationInfo().uid;
            info.started = s.started;
            info.foreground = s.foregroundId != 0;
            info.clientCount = s.connections.size();
            info.activeSince = s.activeSince;
            list.add(info);
        }
        return new ParceledListSlice<>(list);
    }

    // Pending intents

    /** A host PendingIntent whose (wrapped) intent holds the guest intent, kept for the look-ups below. */
    public PendingIntent getIntentSender(int type, int userId, String packageName, String resultWho, int requestCode,
                                         Intent[] intents, String[] resolvedTypes, int flags, Bundle options) {
        // Only the last intent is used as the guest intent.
        Intent guest = intents[intents.length - 1];
        Intent stub;
        // An activity sender is created only when the guest activity resolves.
        if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
            // no process until sent: the stub started by the send starts the guest activity (see StubActivity)
            stub = MethodHook.resolveGuestActivity(guest) == null ? null : GuestIntentHelper.wrap(
                    new Intent().setClassName(host().getPackageName(), StubActivity.class.getName() + "$P0"), guest);
        } else if (type == ActivityManager.INTENT_SENDER_SERVICE || type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE) {
            // Service senders reuse prepareServiceIntent, so the service record and its slot are
            // created now.
            stub = prepareServiceIntent(guest, packageName, type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE, userId);
        } else {
            // Broadcast senders target the host's receiver and carry the user id under RECORD_ID.
            stub = GuestIntentHelper.wrap(new Intent(host(), StubReceiver.Host.class).putExtra(RECORD_ID, userId), guest);
        }
        // An unresolvable guest or no free slot gives null, and nothing is recorded.
        if (stub == null) return null;
        // When neither mutability flag is given, FLAG_IMMUTABLE is added, because recent Android
        // versions require one; flags 0 become FLAG_IMMUTABLE.
        if ((flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = type == ActivityManager.INTENT_SENDER_ACTIVITY
                ? PendingIntent.getActivity(host(), requestCode, stub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags, options)
                : type == ActivityManager.INTENT_SENDER_SERVICE ? PendingIntent.getService(host(), requestCode, stub, flags)
                : type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE ? PendingIntent.getForegroundService(host(), requestCode, stub, flags)
                : PendingIntent.getBroadcast(host(), requestCode, stub, flags);
        if (pi != null) {
            synchronized (this) {
                // Keyed by the target binder, the binder hooks later pass back as sender or
                // target.
                pendings.put(pi.getTarget().asBinder(), new PendingRecord(pi, type, packageName, guest, userId));
            }
        }
        return pi;
    }

    public synchronized void cancelIntentSender(IBinder target) {
        PendingRecord r = pendings.remove(target);
        if (r != null) r.pendingIntent.cancel();
    }

    public synchronized int getUidForIntentSender(IBinder sender) {
        // Engine senders report the host's uid; any other sender gets -1.
        return pendings.containsKey(sender) ? host().getApplicationInfo().uid : -1;
    }

    public synchronized boolean isIntentSenderTargetedToPackage(IBinder sender) {
        PendingRecord r = pendings.get(sender);
        // True when the guest intent names a component or a package.
        return r != null && (r.intent.getComponent() != null || r.intent.getPackage() != null);
    }

    public synchronized String getPackageForIntentSender(IBinder sender) {
        PendingRecord r = pendings.get(sender);
        return r == null ? null : r.packageName;
    }
}

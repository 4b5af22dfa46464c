/*
 * Runs guest services inside the host's stub service components. Each call to the stub carries a
 * service record token in a bundle extra; run switches to that record's service process, creates
 * and attaches the guest service on first use, caches it by token, then applies the given work to
 * it. onBind publishes the guest's binder to the activity manager itself, and onStartCommand
 * passes the guest's start result back to the system. destroy, or the stub's own onDestroy, tears
 * guests down and drops them from the cache, so a later call builds a fresh instance.
 */
package com.seltatra.gaia.client.stub;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.client.GProcessClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import core.GaiaEnvironment;
import hook.HookInstaller;
import installer.ProcessController;
import intents.GuestIntentHelper;
import manager.ActivityManagerService;

/**
 * Stub service of the host app, one per stub process (P0..P3): runs the guest service its intent names in this
 * process (a service process of the engine) and publishes the guest's binder as the framework does.
 */
public class StubService extends Service {
    /**
     * Guest services by service record token: one instance per token, reused across binds and
     * starts.
     */
    private static final Map<IBinder, Service> GUESTS = new HashMap<>();

    /** Runs work on the guest service (created and attached on first use) and its record's token, in its service process. */
    private static <T> T run(Intent stub, BiFunction<Service, IBinder, T> work) {
        // The intent must carry the bundle under SERVICE_TOKEN, or getBundleExtra yields null and
        // this line throws.
        IBinder token = stub.getBundleExtra(ActivityManagerService.SERVICE_TOKEN).getBinder(ActivityManagerService.SERVICE_TOKEN);
        try {
            return GProcessClient.get().runIn(ActivityManagerService.get().getServiceProcess(token),
                    GaiaEnvironment.ProcessType.SERVICE, () -> {
                Service s = GUESTS.get(token);
                if (s == null) {
                    ComponentName c = GuestIntentHelper.getGuestIntent(stub).getComponent();
                    // Needs a no-argument constructor the stub can call; failures from forName or
                    // newInstance arrive as ReflectiveOperationException and become
                    // IllegalStateException below.
                    s = (Service) Class.forName(c.getClassName()).getDeclaredConstructor().newInstance();
                    s.attach(GProcessClient.createGuestContext(ProcessController.get().getPackage(c.getPackageName()).applicationInfo),
                            ActivityThread.currentActivityThread(), c.getClassName(), token, ActivityThread.currentApplication(),
                            ActivityManager.getService());
                    // onCreate runs before the instance is cached, so if it throws, nothing is
                    // stored and the next call tries again.
                    s.onCreate();
                    GUESTS.put(token, s);
                }
                return work.apply(s, token);
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The guest service of a stopped service record gets onDestroy. */
    public static synchronized void destroy(IBinder token) {
        Service s = GUESTS.remove(token);
        // A token with no cached guest is ignored.
        if (s != null) HookInstaller.outsideHook(s::onDestroy);
    }

    @Override
    public IBinder onBind(Intent stub) {
        Intent intent = GuestIntentHelper.getGuestIntent(stub);
        return run(stub, (s, token) -> {
            try {
                // The guest's binder reaches the system through publishService, while the stub
                // itself returns null from onBind.
                HookInstaller.activityManager().publishService(token, intent, s.onBind(intent));
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public int onStartCommand(Intent stub, int flags, int startId) {
        // the guest gets the engine's start id (the system's counts every start of this stub)
        return run(stub, (s, token) -> s.onStartCommand(GuestIntentHelper.getGuestIntent(stub), flags,
                ActivityManagerService.get().getServiceStartId(token)));
    }

    @Override
    public void onDestroy() {
        // Calls each guest's onDestroy directly, then empties the cache.
        for (Service s : GUESTS.values()) s.onDestroy();
        GUESTS.clear();
    }

    /**
     * These subclasses are identical so that each can be declared as its own service component.
     */
    public static class P0 extends StubService {}
    public static class P1 extends StubService {}
    public static class P2 extends StubService {}
    public static class P3 extends StubService {}
}

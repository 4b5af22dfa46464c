package com.seltatra.gaia.client.stub;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.client.GProcessClient;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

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
    private static final Map<IBinder, Service> GUESTS = new HashMap<>();

    private static Service guest(Intent stub) throws ReflectiveOperationException {
        IBinder token = stub.getBundleExtra(ActivityManagerService.SERVICE_TOKEN).getBinder(ActivityManagerService.SERVICE_TOKEN);
        Service s = GUESTS.get(token);
        if (s == null) {
            Intent intent = GuestIntentHelper.getGuestIntent(stub);
            GProcessClient.get().bindApplication(ActivityManagerService.get().getServiceProcess(token),
                    GaiaEnvironment.ProcessType.SERVICE);
            s = (Service) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(s, GProcessClient.createGuestContext(
                    ProcessController.get().getPackage(intent.getComponent().getPackageName()).applicationInfo));
            s.onCreate();
            GUESTS.put(token, s);
        }
        return s;
    }

    @Override
    public IBinder onBind(Intent stub) {
        try {
            Intent intent = GuestIntentHelper.getGuestIntent(stub);
            IBinder token = stub.getBundleExtra(ActivityManagerService.SERVICE_TOKEN).getBinder(ActivityManagerService.SERVICE_TOKEN);
            HookInstaller.activityManager().publishService(token, intent, guest(stub).onBind(intent));
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent stub, int flags, int startId) {
        try {
            return guest(stub).onStartCommand(GuestIntentHelper.getGuestIntent(stub), flags, startId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        for (Service s : GUESTS.values()) s.onDestroy();
        GUESTS.clear();
    }

    public static class P0 extends StubService {}
    public static class P1 extends StubService {}
    public static class P2 extends StubService {}
    public static class P3 extends StubService {}
}

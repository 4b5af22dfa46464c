/*
 * Tracks which guest app this process currently runs as. bindApplication records the stub process
 * info, makes a fresh token and a guest Context, sets the process type and installs hooks. runIn
 * wraps guest code in a temporary binding and afterwards puts back the earlier process, token,
 * context and type, even when the code throws. createGuestContext supplies the Context that
 * GaiaContext then hands out.
 */
package com.seltatra.gaia.client;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Process;

import com.seltatra.gaia.remote.StubProcessInfo;

import config.AppConfig;
import core.GaiaContext;
import core.GaiaEnvironment;
import hook.HookInstaller;
import installer.ProcessController;

/** The guest side of a stub process: binds a guest app into this process and installs the hook proxy. */
public class GProcessClient {
    private static final GProcessClient INSTANCE = new GProcessClient();
    private StubProcessInfo process;
    private IBinder token;

    public static GProcessClient get() {
        return INSTANCE;
    }

    public IBinder getToken() {
        return token;
    }

    public StubProcessInfo getProcess() {
        return process;
    }

    public synchronized void bindApplication(StubProcessInfo info, GaiaEnvironment.ProcessType type) throws ReflectiveOperationException {
        // This is an identity compare: a new info object rebinds even for the same package, while
        // rebinding the current object only updates the type and the hooks.
        if (info != process) {
            process = info;
            token = new GaiaContext.GaiaBinder();
            // Records this process's pid in the shared info object.
            info.pid = Process.myPid();
            GaiaEnvironment.hostApp = AppConfig.getHostContext();
            GaiaContext.get().context = createGuestContext(
                    ProcessController.get().getPackage(info.packageName).applicationInfo);
        }
        GaiaEnvironment.get().setProcessType(type);
        // Runs on every call, including repeated binds of the same info.
        HookInstaller.install();
    }

    public interface GuestCode<T> {
        T run() throws ReflectiveOperationException;
    }

    /** Runs guest code with info bound as type (a guest service's or receiver's process), then binds back what was bound. */
    public <T> T runIn(StubProcessInfo info, GaiaEnvironment.ProcessType type, GuestCode<T> code) throws ReflectiveOperationException {
        StubProcessInfo before;
        IBinder beforeToken;
        // Only the field reads and writes are locked; code.run itself executes outside the lock.
        synchronized (this) {
            before = process;
            beforeToken = token;
        }
        Context context = GaiaContext.get().context;
        GaiaEnvironment.ProcessType beforeType = GaiaEnvironment.get().getProcessType();
        try {
            bindApplication(info, type);
            return code.run();
        } finally {
            synchronized (this) {
                process = before;
                token = beforeToken;
            }
            GaiaContext.get().context = context;
            GaiaEnvironment.get().setProcessType(beforeType);
        }
    }

    /** The guest app's Context: the host's, under the guest's package and application info. */
    public static Context createGuestContext(ApplicationInfo info) {
        return new ContextWrapper(AppConfig.getHostContext()) {
            @Override
            public String getPackageName() {
                return info.packageName;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the guest package and application info when code asks for
                // the application context, instead of handing out the host's.
                return this;
            }
        };
    }
}

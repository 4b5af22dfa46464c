/*
 * Base class for a hook of one binder method, plus helpers that hooks share. The helpers tell
 * which kind of process the code runs in and resolve guest components from the engine's installed
 * packages instead of from the system. The default invoke forwards to the real object and the
 * default afterInvoke returns the result unchanged, so a subclass overrides only the step it
 * changes. Activity, service and receiver lookups need an explicit component, while providers are
 * found by authority.
 */
package hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.remote.StubProcessInfo;

import java.lang.reflect.Method;
import java.util.function.Function;

import config.AppConfig;
import core.GaiaContext;
import core.GaiaEnvironment;
import installer.ProcessController;

/**
 * A hook of one binder method, matched by name by {@link HookInstaller}: where {@link #isSupported()}, the proxy
 * calls {@link #invoke} instead of the real method, then {@link #afterInvoke} with its result.
 */
public abstract class MethodHook {
    public Object invoke(Object who, Method method, Object... args) throws Throwable {
        // Calls the real object through reflection, so anything it throws arrives wrapped;
        // HookInstaller.invoke unwraps it.
        return method.invoke(who, args);
    }

    public Object afterInvoke(Object who, Method method, Object[] args, Object result) throws Throwable {
        return result;
    }

    public abstract String getMethodName();

    public boolean isSupported() {
        return true;
    }

    /** A process running guest code: a guest's process, or a service process running a guest's service. */
    protected static boolean isGuestProcess() {
        // True for both GUEST and SERVICE, since every role except HOST counts.
        return GaiaEnvironment.get().getProcessType() != GaiaEnvironment.ProcessType.HOST;
    }

    protected static boolean isServiceProcess() {
        return GaiaEnvironment.get().getProcessType() == GaiaEnvironment.ProcessType.SERVICE;
    }

    protected static boolean isHostProcess() {
        return GaiaEnvironment.get().getProcessType() == GaiaEnvironment.ProcessType.HOST;
    }

    protected static int getGuestUserId() {
        StubProcessInfo p = GProcessClient.get().getProcess();
        // 0 when this process has no stub process record.
        return p == null ? 0 : p.userId;
    }

    protected static String getGuestPackageName() {
        Context c = GaiaContext.get().context;
        // null outside a guest process, where no guest Context has been set.
        return c == null ? null : c.getPackageName();
    }

    protected static String getHostPackageName() {
        return AppConfig.getHostContext().getPackageName();
    }

    /** The guest component an explicit intent names, from the packages installed in the engine. */
    private static ComponentInfo find(Intent intent, Function<PackageInfo, ComponentInfo[]> components) {
        // Only the component's package and class are used. An implicit intent, a package the
        // engine does not hold, or a package with no components of the requested type all give
        // null.
        ComponentName c = intent.getComponent();
        PackageInfo p = c == null ? null : ProcessController.get().getPackage(c.getPackageName());
        ComponentInfo[] infos = p == null ? null : components.apply(p);
        if (infos != null) {
            for (ComponentInfo info : infos) {
                // Matched on the full class name, e.g. com.a.Main, against the parsed component
                // names.
                if (info.name.equals(c.getClassName())) return info;
            }
        }
        return null;
    }

    public static ResolveInfo resolveGuestActivity(Intent intent) {
        // The cast holds because a PackageInfo's activities array contains ActivityInfo objects.
        ActivityInfo info = (ActivityInfo) find(intent, p -> p.activities);
        if (info == null) return null;
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = info;
        return r;
    }

    public static ResolveInfo resolveGuestService(Intent intent) {
        ServiceInfo info = (ServiceInfo) find(intent, p -> p.services);
        if (info == null) return null;
        ResolveInfo r = new ResolveInfo();
        r.serviceInfo = info;
        return r;
    }

    /**
     * Manifest receivers are parsed as ActivityInfo, which is why this returns that type.
     */
    public static ActivityInfo resolveGuestReceiver(Intent intent) {
        return (ActivityInfo) find(intent, p -> p.receivers);
    }

    public static ProviderInfo resolveGuestProvider(String authority, int flags, int userId) {
        for (PackageInfo p : ProcessController.get().getPackages()) {
            if (p.providers == null) continue;
            for (ProviderInfo info : p.providers) {
                // An authority attribute can list several authorities separated by ';', and any
                // one of them may match, so "a;b" answers both a and b. The first match in install
                // order wins.
                for (String a : info.authority.split(";")) {
                    if (a.equals(authority)) return info;
                }
            }
        }
        return null;
    }

    public static ResolveInfo resolveHostActivity(Intent intent) {
        // Resolves with flags 0 through the device's package manager via the host context, so it
        // finds host components such as the stubs, not guest ones.
        return AppConfig.getHostContext().getPackageManager().resolveActivity(intent, 0);
    }

    public static ResolveInfo resolveHostService(Intent intent) {
        return AppConfig.getHostContext().getPackageManager().resolveService(intent, 0);
    }
}

/*
 * Intercepts the framework's activity-related binder calls in this process by putting a dynamic
 * proxy in place of each cached service interface. Every call on a proxy reaches invoke, which
 * looks up a MethodHook by method name and either runs it or forwards the call to the real object.
 * A thread-local marks a hook in progress, so binder calls made by the hook itself go straight to
 * the real service; outsideHook lifts that mark while guest code runs. install must finish before
 * any proxied call, because invoke reads the hook map that install fills.
 */
package hook;

import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityClientController;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.util.Singleton;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import app.hook.activity.ActivityManagerHooks;

/**
 * The hook proxy: one InvocationHandler over a real binder interface that runs the hook of ActivityManagerHooks
 * named like the called method. {@link #install()} puts it into the framework's IActivityManager,
 * IActivityTaskManager and IActivityClientController singletons.
 */
public class HookInstaller implements InvocationHandler {
    /**
     * Built once by install and only read afterwards. It is keyed by getMethodName, so when two
     * hooks name one method, the one getClasses returns later wins.
     */
    private static Map<String, MethodHook> hooks;
    /** The hook running on this thread: the framework calls it makes go to the real object. */
    private static final ThreadLocal<MethodHook> RUNNING = new ThreadLocal<>();
    /**
     * The framework's own interface object that calls are forwarded to.
     */
    private final Object real;

    private HookInstaller(Object real) {
        this.real = real;
    }

    public static synchronized void install() throws ReflectiveOperationException {
        // The map is built on the first install only. Later installs just wrap the singletons
        // again, and wrap skips any singleton that already holds one of these proxies.
        if (hooks == null) {
            hooks = new HashMap<>();
            // getClasses returns only public member classes, so only public, concrete MethodHook
            // subclasses are registered. A registered class without a no-argument constructor
            // makes install throw.
            for (Class<?> c : ActivityManagerHooks.class.getClasses()) {
                if (MethodHook.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                    MethodHook h = (MethodHook) c.getDeclaredConstructor().newInstance();
                    hooks.put(h.getMethodName(), h);
                }
            }
        }
        wrap(field(ActivityManager.class, "IActivityManagerSingleton"), IActivityManager.class,
                ActivityManager.class.getMethod("getService"));
        wrap(field(ActivityTaskManager.class, "IActivityTaskManagerSingleton"), IActivityTaskManager.class,
                ActivityTaskManager.class.getMethod("getService"));
        Object client = wrap(field(ActivityClient.class, "INTERFACE_SINGLETON"), IActivityClientController.class,
                ActivityClient.class.getDeclaredMethod("getActivityClientController"));
        // The activity client's singleton also keeps the interface in mKnownInstance. Copying
        // mInstance there makes both fields point at the same object.
        field(client.getClass(), "mKnownInstance").set(client, field(Singleton.class, "mInstance").get(client));
    }

    /** Runs guest code that a hook calls (a guest's onDestroy or onCreate) with that code's own calls hooked. */
    public static void outsideHook(Runnable guestCode) {
        // Saves and clears this thread's running hook so that calls made by the guest code are
        // hooked again. The hook is restored in finally, even if the code throws, so the enclosing
        // hook's later calls still go straight to the real object.
        MethodHook running = RUNNING.get();
        RUNNING.remove();
        try {
            guestCode.run();
        } finally {
            if (running != null) RUNNING.set(running);
        }
    }

    /** The IActivityManager the framework hands out: the hook proxy once installed. */
    public static IActivityManager activityManager() throws ReflectiveOperationException {
        // Reads what the singleton holds now: after install this is the proxy, so calls made on it
        // pass through invoke.
        return (IActivityManager) ((Singleton<?>) field(ActivityManager.class, "IActivityManagerSingleton").get(null)).get();
    }

    /** Puts a proxy over what the singleton holds (or else what the framework's getter answers) into it. */
    private static Object wrap(Field field, Class<?> iface, Method getter) throws ReflectiveOperationException {
        Singleton<?> singleton = (Singleton<?>) field.get(null);
        Object real = singleton.get();
        // An empty singleton is filled by calling the framework's getter directly, and its result
        // becomes the real object behind the proxy.
        if (real == null) {
            getter.setAccessible(true);
            real = getter.invoke(null);
        }
        // Wrapping is skipped when the held object is already one of these proxies, so a second
        // install does not stack one proxy on another.
        if (!(Proxy.isProxyClass(real.getClass()) && Proxy.getInvocationHandler(real) instanceof HookInstaller)) {
            Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new HookInstaller(real));
            field(Singleton.class, "mInstance").set(singleton, proxy);
        }
        return singleton;
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A method without parameters arrives with null args. An empty array lets hooks handle
        // args the same way in every case.
        if (args == null) args = new Object[0];
        MethodHook hook = hooks.get(method.getName());
        try {
            // The call is forwarded unchanged in three cases: no hook has this method's name, a
            // hook is already running on this thread (so a hook's own framework calls reach the
            // real service), or the hook's isSupported returns false.
            if (hook == null || RUNNING.get() != null || !hook.isSupported()) return method.invoke(real, args);
            RUNNING.set(hook);
            try {
                // afterInvoke receives invoke's result, and its return value is what the caller
                // sees. The mark is cleared in finally, so a failing hook does not leave later
                // calls on this thread unhooked.
                return hook.afterInvoke(real, method, args, hook.invoke(real, method, args));
            } finally {
                RUNNING.remove();
            }
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the real method threw. Rethrowing the cause lets callers
            // see the original exception, such as a RemoteException, instead of
            // InvocationTargetException.
            throw e.getCause();
        }
    }
}

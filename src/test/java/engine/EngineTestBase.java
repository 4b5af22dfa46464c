/*
 * Before each test, resets the engine's singletons, replaces the framework's activity manager,
 * task manager and activity client singletons with recording proxies, installs a guest APK built
 * by aapt from MANIFEST, and launches the guest's MainActivity so tests begin inside the guest.
 * The proxies are put in place before install, so the hooked objects later read through am(),
 * atm() and client() forward into them. Forwarded calls land in calls and order, and their results
 * come from answers. The guest's service, receiver and provider classes are nested here.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityClientController;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Singleton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.GaiaContext;
import core.GaiaEnvironment;
import hook.HookInstaller;
import installer.ProcessController;
import manager.ActivityManagerService;

/**
 * Installs a guest APK made by aapt, launches its main activity from the host and creates the stub activity, as
 * the engine does. The framework's services are recording stand-ins ("the system"), wrapped by the hook proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    static final String GUEST = "com.example.guest";
    /**
     * The guest declares CAMERA only. SecondActivity, A, B and C each run in their own process,
     * SyncService in ":sync", and the provider answers GUEST + ".files".
     */
    static final String MANIFEST = "<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='" + GUEST + "'>"
            + "<uses-permission android:name='android.permission.CAMERA'/><application android:label='Guest'>"
            + "<activity android:name='.MainActivity'/><activity android:name='.SecondActivity' android:process=':second'/>"
            + "<activity android:name='.A' android:process=':a'/><activity android:name='.B' android:process=':b'/><activity android:name='.C' android:process=':c'/>"
            + "<service android:name='engine.EngineTestBase$GuestService'/><service android:name='engine.EngineTestBase$SyncService' android:process=':sync'/>"
            + "<receiver android:name='engine.EngineTestBase$GuestReceiver'/><provider android:name='engine.EngineTestBase$GuestProvider'"
            + " android:authorities='" + GUEST + ".files'/></application></manifest>";
    /**
     * Cached for the JVM's lifetime, so aapt runs once for all tests.
     */
    static String apk;

    Application app;
    Activity main;
    /** Calls that reached the system, by method name, and the system's answers. */
    final Map<String, Object[]> calls = new HashMap<>();
    /**
     * Results the proxies return, by method name; a missing entry gives the default result.
     */
    final Map<String, Object> answers = new HashMap<>();
    /**
     * Forwarded method names in arrival order, cleared whenever a stub activity is created.
     */
    final List<String> order = new ArrayList<>();

    static String apk() throws Exception {
        // Needs aapt on the path and framework-res at this fixed location. Any exit code other
        // than 0 fails the test.
        if (apk == null) {
            File dir = Files.createTempDirectory("guest").toFile();
            File manifest = new File(dir, "AndroidManifest.xml");
            Files.writeString(manifest.toPath(), MANIFEST);
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/guest.apk").inheritIO().start();
            assertEquals(0, p.waitFor());
            apk = dir + "/guest.apk";
        }
        return apk;
    }

    @Before
    public void startGuest() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The engine singleton and process state are reset first, so each test installs and
        // launches fresh.
        ActivityManagerService.impl = null;
        GaiaEnvironment.get().setProcessType(GaiaEnvironment.ProcessType.HOST);
        GaiaContext.get().context = null;
        system(ActivityManager.class, "IActivityManagerSingleton", IActivityManager.class);
        system(ActivityTaskManager.class, "IActivityTaskManagerSingleton", IActivityTaskManager.class);
        system(ActivityClient.class, "INTERFACE_SINGLETON", IActivityClientController.class);
        assertFalse(ProcessController.get().installPackage(apk(), 0).isFailed());
        main = launch(new Intent().setClassName(GUEST, GUEST + ".MainActivity"));
    }

    /** Starts a guest activity from the host and creates the stub activity the engine started for it. */
    Activity launch(Intent intent) throws Exception {
        // The engine's host-side start returns 0 and queues the stub intent in the shadow
        // application.
        assertEquals(0, ActivityManagerService.get().startActivity(intent, null, null, -1, null, 0));
        return createStarted();
    }

    /**
     * Builds the stub class named by the next queued start, using that intent, then clears order
     * so calls made during setup don't count.
     */
    Activity createStarted() throws Exception {
        Intent stub = shadowOf(app).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(Class.forName(stub.getComponent().getClassName()).asSubclass(Activity.class), stub)
                .setup().get();
        order.clear();
        return a;
    }

    private void system(Class<?> owner, String name, Class<?> iface) throws Exception {
        // Keeps only the latest arguments for each method name. A missing answer for a primitive
        // result becomes false, 0L or int 0, so unboxing does not throw.
        Object system = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, m, args) -> {
            calls.put(m.getName(), args);
            order.add(m.getName());
            Object answer = answers.get(m.getName());
            if (answer != null || !m.getReturnType().isPrimitive()) return answer;
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        });
        // Sets the cached instance inside Singleton, so get() returns the proxy without creating
        // the real service.
        field(Singleton.class, "mInstance").set(singleton(owner, name), system);
    }

    static Object singleton(Class<?> owner, String name) throws Exception {
        return field(owner, name).get(null);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The installed proxies, as the framework hands them out. */
    static IActivityManager am() throws Exception {
        return (IActivityManager) ((Singleton<?>) singleton(ActivityManager.class, "IActivityManagerSingleton")).get();
    }

    static IActivityTaskManager atm() throws Exception {
        return (IActivityTaskManager) ((Singleton<?>) singleton(ActivityTaskManager.class, "IActivityTaskManagerSingleton")).get();
    }

    static IActivityClientController client() throws Exception {
        return (IActivityClientController) ((Singleton<?>) singleton(ActivityClient.class, "INTERFACE_SINGLETON")).get();
    }

    /** The guest's service and content provider (their classes are on the test class path: Robolectric runs no dex). */
    public static class GuestService extends Service {
        /**
         * A single shared binder, so tests can check by identity that the guest's binder arrived.
         */
        static final IBinder BINDER = new Binder();
        /** The process type the guest's onBind ran in and the running process its own hooked call saw; then onDestroy's. */
        static String state;
        /**
         * The startId of the last onStartCommand, used to stop by token.
         */
        static int startId;
        public int onStartCommand(Intent intent, int flags, int id) { startId = id; return START_NOT_STICKY; }
        public IBinder onBind(Intent intent) { state = GaiaEnvironment.get().getProcessType() + " " + process(); return BINDER; }
        public void onDestroy() { state = "destroyed " + process(); }
        /**
         * The first running process name, as seen through the engine's hooked activity manager.
         */
        static String process() {
            try {
                return HookInstaller.activityManager().getRunningAppProcesses().get(0).processName;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Behaves like GuestService but is declared in ":sync", so binding to it needs its own stub
     * slot.
     */
    public static class SyncService extends GuestService {}

    /** Adds one to the result code; its data: its context's package and the running process its own hooked call saw. */
    public static class GuestReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent i) { setResult(getResultCode() + 1, c.getPackageName() + " " + GuestService.process(), null); }
    }

    public static class GuestProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Answers with its context's package, which shows whose context the provider runs in.
         */
        public String getType(Uri u) { return "guest/" + getContext().getPackageName(); }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}

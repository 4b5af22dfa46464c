/*
 * Keeps the engine's installed guest packages in memory, keyed by package name in install order,
 * and ends processes. Installing parses an APK with the device's package manager and points the
 * result at the file. Uninstalling first stops the package's guest processes through
 * ActivityManagerService. The package methods lock the one shared instance, and getPackages
 * returns a copy so callers can iterate while installs continue.
 */
package installer;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import manager.ActivityManagerService;

/** Controls the app's processes and the guest apps installed in its engine. */
public class ProcessController {
    private static final ProcessController INSTANCE = new ProcessController();
    /**
     * Asks the parser for every component type and for permissions, so the MethodHook lookups can
     * find activities, services, receivers and providers in the stored PackageInfo.
     */
    private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS;
    /**
     * Held in memory only; insertion order sets the order in which getPackages lists packages and
     * in which provider lookups search them.
     */
    private final Map<String, PackageInfo> packages = new LinkedHashMap<>();

    public static ProcessController get() {
        return INSTANCE;
    }

    public static ProcessController getInstance() {
        return INSTANCE;
    }

    /** Installs the guest app of an APK file into the engine. */
    public synchronized InstallResult installPackage(String apkPath, int flags) {
        Context host = ActivityThread.currentApplication();
        PackageInfo info = host.getPackageManager().getPackageArchiveInfo(apkPath, PARSE_FLAGS);
        // An unreadable or invalid APK gives a failed result and changes nothing.
        if (info == null) return new InstallResult("cannot parse " + apkPath);
        // Both source paths point at the APK file itself, so code and resources are loaded from
        // it.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apkPath;
        // Guest apps run under the host's uid, so the record carries that uid.
        info.applicationInfo.uid = host.getApplicationInfo().uid;
        // Installing the same package again replaces its record but keeps its original position in
        // the map.
        packages.put(info.packageName, info);
        return new InstallResult(null);
    }

    /** Stops and removes a guest app; false if the engine does not hold it. */
    public synchronized boolean uninstallPackage(String packageName) {
        if (!packages.containsKey(packageName)) return false;
        // userId -1 stops the package for every user.
        ActivityManagerService.get().forceStopPackage(packageName, -1);
        packages.remove(packageName);
        return true;
    }

    public synchronized PackageInfo getPackage(String packageName) {
        // A null name returns null before the map is consulted.
        return packageName == null ? null : packages.get(packageName);
    }

    public synchronized List<PackageInfo> getPackages() {
        return new ArrayList<>(packages.values());
    }

    /** Ends the engine's guest processes and every running process of the app, this one last. */
    public void killAllProcesses() {
        ActivityManagerService.get().killAllProcesses();
        Context context = ActivityThread.currentApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // The app's other processes share its uid. This process is skipped here because
                // killing it would stop the loop.
                if (info.uid == Process.myUid() && info.pid != Process.myPid()) {
                    Process.killProcess(info.pid);
                }
            }
        }
        // This process is killed last, after every other process has been signalled.
        Process.killProcess(Process.myPid());
    }
}

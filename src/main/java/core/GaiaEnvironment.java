/*
 * Keeps the role the engine gave the current process, which hooks read through MethodHook to
 * choose guest or host behaviour. The role starts as HOST and changes only through setProcessType.
 * get and getInstance return the same object.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;

import config.AppConfig;

/** What the current process is to the app engine: the host app, a guest app's process or the engine's service. */
public class GaiaEnvironment {
    public enum ProcessType { HOST, GUEST, SERVICE }

    private static final GaiaEnvironment INSTANCE = new GaiaEnvironment();

    /** The host app; set when a guest is bound into a process. */
    public static Context hostApp;

    /**
     * Volatile so that a role set while a guest is being bound is seen by hook calls on other
     * threads.
     */
    private volatile ProcessType processType = ProcessType.HOST;

    public static GaiaEnvironment get() {
        return INSTANCE;
    }

    public static GaiaEnvironment getInstance() {
        return INSTANCE;
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessType type) {
        processType = type;
    }

    /** A guest package that is also installed on the device. */
    public boolean isDualPackage(String packageName) {
        try {
            // Asks the device's package manager through the host context, so the answer concerns
            // real installs, not the engine's own package list. NameNotFoundException means the
            // package is not installed.
            AppConfig.getHostContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Grants a guest caller a permission only when two checks both pass. First, the guest package,
 * fetched through ProcessController, must list the permission among its requested permissions.
 * Second, the host context must hold it for the caller's pid and uid.
 */
package manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import caller.CallerIdentity;
import config.AppConfig;
import installer.ProcessController;

/** Permissions of guest callers: granted when the guest's manifest asks for it and the host holds it. */
public class PermissionManager {
    private static final PermissionManager INSTANCE = new PermissionManager();

    public static PermissionManager get() {
        return INSTANCE;
    }

    public int checkPermission(String permission, CallerIdentity caller) {
        PackageInfo info = ProcessController.get().getPackage(caller.packageName);
        // A missing package, a manifest with no requested permissions, or one without this exact
        // name all deny before the host is asked; the match is exact and case-sensitive.
        if (info == null || info.requestedPermissions == null
                || !Arrays.asList(info.requestedPermissions).contains(permission)) {
            return PackageManager.PERMISSION_DENIED;
        }
        return AppConfig.getHostContext().checkPermission(permission, caller.pid, caller.uid);
    }
}

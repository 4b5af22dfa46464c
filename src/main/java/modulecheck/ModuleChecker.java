package modulecheck;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Tells whether a module is already provided on the device by another installed app. */
public class ModuleChecker {

    /** True when an installed app other than this one declares an activity of the module's class. */
    public static boolean isModuleAvailable(Context context, String moduleClass) {
        for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            if (pkg.activities == null || pkg.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (ActivityInfo activity : pkg.activities) {
                if (activity.name.equals(moduleClass)) {
                    return true;
                }
            }
        }
        return false;
    }
}

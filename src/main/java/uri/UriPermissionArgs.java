/*
 * Rewrites call arguments in place: each element equal to the current guest's package name becomes
 * the host's.
 */
package uri;

import android.content.Context;

import config.AppConfig;
import core.GaiaContext;

/** Replaces the current guest's package name by the host's in the String arguments of a system call. */
public class UriPermissionArgs {
    public static void fixPackageArgs(Object[] args) {
        Context guest = GaiaContext.get().context;
        // With no current guest there is nothing to replace, so the array is left as it is.
        if (guest == null) return;
        String g = guest.getPackageName(), host = AppConfig.getHostContext().getPackageName();
        for (int i = 0; i < args.length; i++) {
            // Only whole-string matches change; for example ["com.guest", "com.guest.sub"] becomes
            // [host, "com.guest.sub"].
            if (g.equals(args[i])) args[i] = host;
        }
    }

    /** Same rule for service calls (their callingPackage argument). */
    public static void fixServicePackageArgs(Object[] args) {
        fixPackageArgs(args);
    }
}

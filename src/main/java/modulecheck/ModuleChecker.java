/*
 * Probes for a module class by name without running any of its code.
 */
package modulecheck;

import android.content.Context;

/** Tells whether a module can be loaded in this app. */
public class ModuleChecker {

    /** True when the module's class ships in this app. */
    public static boolean isModuleAvailable(Context context, String moduleClass) {
        try {
            // Passing false skips static initialisation; only a missing class yields false, and
            // other errors propagate.
            Class.forName(moduleClass, false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

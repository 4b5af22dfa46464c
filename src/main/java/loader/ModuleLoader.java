/*
 * Declares the steps a launcher loader implements: load modules from a Context, then sync them
 * onto the workspace. registerActivityModules is an optional first step that does nothing unless
 * overridden.
 */
package loader;

import android.content.Context;

import com.android.launcher3.Launcher;

/**
 * Loads a set of modules (T) and keeps their shortcuts on the launcher's workspace. The launcher runs each loader
 * once its workspace is made: registerActivityModules, then syncModules(loadModules(...)).
 */
public abstract class ModuleLoader<T> {

    /** Registers the modules that shortcuts already in the model stand for; by default none. */
    public void registerActivityModules(Launcher launcher) {}

    public abstract void syncModules(T modules, Launcher launcher);

    public abstract T loadModules(Context context);
}

/*
 * Builds the preset module list from a bundled JSON array of ModuleConfig entries. readModules
 * parses the whole array with Gson, then handles each entry in turn. It skips classes absent from
 * the app, resolves the icon and name resource names within this package, constructs the module
 * through its (String, Drawable, String) constructor and stamps its id. filterModules passes every
 * module through unchanged, and the loader id marks results as coming from the preset loader.
 */
package norlarix;

import analytics.CrashLogger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.android.launcher3.Launcher;
import com.google.gson.Gson;
import com.seltatra.hider.R;
import com.seltatra.hider.modules.config.ModuleLoaderId;
import com.seltatra.hider.modules.config.model.ModuleConfig;
import com.seltatra.hider.modules.config.model.ModuleInfo;

import modulecheck.ModuleChecker;

import module.ModuleBase;

import core.GaiaEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The app's module updater: the preset modules of res/raw/preset_modules.json, each placed where its location says. */
public class PresetModuleUpdater extends ModuleShortcutUpdater {

    @Override
    public List<ModuleInfo> filterModules(Launcher launcher, List<ModuleInfo> moduleInfos) {
        return moduleInfos;
    }

    @Override
    public List<ModuleInfo> readModules(Context context) {
        List<ModuleInfo> modules = new ArrayList<>();
        InputStreamReader reader = new InputStreamReader(context.getResources().openRawResource(R.raw.preset_modules));
        ModuleConfig[] configs = new Gson().fromJson(reader, ModuleConfig[].class);
        try {
            reader.close();
        } catch (IOException ignored) {
            // the config has been read
        }
        // One entry failing, for example through a bad drawable name or a constructor that throws,
        // is logged and skipped; the remaining entries still load.
        for (ModuleConfig config : configs) {
            try {
                if (!ModuleChecker.isModuleAvailable(context, config.moduleClass)) continue;
                String pkg = context.getPackageName();
                // getIdentifier returns 0 for an unknown name, and loading resource 0 throws, so a
                // misspelt name ends in the catch below.
                Drawable icon = context.getDrawable(context.getResources().getIdentifier(config.getIcon(), "drawable", pkg));
                String name = context.getString(context.getResources().getIdentifier(config.getName(), "string", pkg));
                // The cast needs the configured class to extend ModuleBase and to have a public
                // constructor of exactly these three parameter types.
                ModuleBase module = (ModuleBase) Class.forName(config.moduleClass)
                        .getConstructor(String.class, Drawable.class, String.class).newInstance(name, icon, config.getUrl());
                module.setModuleId(config.getModuleId());
                modules.add(new ModuleInfo(config, module));
            } catch (Throwable e) {
                // The report carries the process type plus the failing id and class, so the crash
                // log tells which entry broke.
                Bundle bundle = new Bundle();
                bundle.putString("PROCESS_TYPE", GaiaEnvironment.getInstance().getProcessType().name());
                bundle.putString("MSG", "module initialize error id:" + config.getModuleId() + " class:" + config.moduleClass);
                bundle.putString("MODULE_ID", config.getModuleId());
                CrashLogger.getInstance().logException(e, "MODULE_INIT_ERROR", bundle);
            }
        }
        return modules;
    }

    @Override
    public String getModuleLoaderId() {
        return ModuleLoaderId.PRESET.toString();
    }
}

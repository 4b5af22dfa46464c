/*
 * Loads built-in modules from a raw JSON resource, registers them, and keeps launcher workspace
 * shortcuts in step with them. loadModules turns each config entry into a module object through
 * reflection. syncModules registers the modules and then, while holding the shared background
 * model lock, compares this loader's existing shortcuts against the new list to delete, update or
 * add them. Shortcuts are matched by encoded package name and by the loader id stored on them, so
 * getModuleLoaderId must stay stable for existing shortcuts to be recognised.
 */
package norlarix;

import analytics.CrashLogger;

import loader.ModuleLoader;

import launcherutils.ModelUtils;
import launcherutils.WorkspaceCellFinder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.android.launcher3.CellLayout;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.util.ItemInfoMatcher;
import com.google.gson.Gson;
import com.seltatra.commons.utils.LogTagUtils;
import com.seltatra.hider.R;
import com.seltatra.hider.modules.ActivityModule;
import com.seltatra.hider.modules.config.ModuleLoaderId;
import com.seltatra.hider.modules.config.model.DynamicConfigList;
import com.seltatra.hider.modules.config.model.DynamicModuleConfig;
import com.seltatra.hider.modules.config.model.DynamicModuleInfo;
import com.seltatra.hider.utils.PackageUtils;
import com.seltatra.hider.utils.ShortcutFactory;

import modulecheck.ModuleChecker;

import module.ModuleBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import core.GaiaEnvironment;

public class DynamicModuleShortcutLoader extends ModuleLoader<List<DynamicModuleInfo>> {
    public static final String TAG = LogTagUtils.createTag(DynamicModuleShortcutLoader.class.getSimpleName());

    public DynamicModuleShortcutLoader() {}

    public DynamicModuleShortcutLoader(int i) {}

    /**
     * Only the first element of allItems is compared, so the list must hold at least one shortcut.
     * That shortcut is overwritten in place with the new title, icon and intent, and returned,
     * when its title or intent is missing or differs, or when the new rank is higher. For example,
     * a current rank of 2 and a new rank of 3 update it even when the title and intent match.
     * Otherwise an empty list is returned.
     */
    public static ArrayList mergeShortcutInfo(ShortcutInfo validIcon, ArrayList allItems) {
        ArrayList updatedAppsList = new ArrayList();
        ShortcutInfo cardInfo = (ShortcutInfo) allItems.get(0);
        int currentRank = ShortcutFactory.getRank(cardInfo);
        int validIconRank = ShortcutFactory.getRank(validIcon);
        // check if shortcut info is changed
        if (cardInfo.title == null || cardInfo.intent == null || !cardInfo.title.equals(validIcon.title) ||
                !cardInfo.intent.filterEquals(validIcon.intent) ||
                validIconRank > currentRank) {
            cardInfo.title = validIcon.title;
            cardInfo.iconBitmap = validIcon.iconBitmap;
            cardInfo.intent = validIcon.intent;
            updatedAppsList.add(cardInfo);
        }
        return updatedAppsList;
    }

    /**
     * Rebuilds ActivityModule instances from shortcuts already in the model, so these modules are
     * registered without reading any config. Only shortcuts whose component package is encoded and
     * decodes to an activity-module id are used.
     */
    @Override
    public void registerActivityModules(Launcher launcher) {
        BgDataModel bgDataModel = LauncherModel.sBgDataModel;
        for (ItemInfo info : bgDataModel.itemsIdMap) {
            if (!(info instanceof ShortcutInfo)) {
                continue;
            }
            ShortcutInfo shortcutInfo = (ShortcutInfo) info;
            String pkgName = shortcutInfo.getPackageNameInComponent();
            if (!PackageUtils.isEncodedPackage(pkgName)) {
                continue;
            }
            String decodedPackage = PackageUtils.decodePackage(pkgName);
            if (!ActivityModule.isActivityModuleId(decodedPackage)) {
                continue;
            }
            ActivityModule module = ActivityModule.fromShortcut(launcher, shortcutInfo);
            ModuleRegistry.getInstance().register(module);
        }
    }

    /**
     * Example: with existing shortcuts for encoded packages A and B and new modules B and C, A is
     * removed, B is updated in place and C is added.
     */
    @Override
    public void syncModules(List<DynamicModuleInfo> moduleInfos, Launcher launcher) {

        //用于过滤
        moduleInfos = filterModules(launcher, moduleInfos);

        //注册模块
        ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
        for (DynamicModuleInfo moduleInfo : moduleInfos) {
            moduleRegistry.register(moduleInfo.getModule());
        }

        //建立快捷方式
        String moduleLoaderId = getModuleLoaderId();
        BgDataModel bgDataModel = LauncherModel.sBgDataModel;
        // The scan, the removal and the add/update dispatch all run inside this block, so other
        // code synchronizing on the same model cannot change items between them.
        synchronized (bgDataModel) {
            //原有的添加的快捷方式
            Map<String, ShortcutInfo> prevShortcutsMap = new HashMap<>();
            // Shortcuts with plain packages, or stamped with another loader id, are skipped, so
            // each loader only deletes and updates its own. If two shortcuts share a package, the
            // later one in iteration keeps the map entry.
            for (ItemInfo info : bgDataModel.itemsIdMap) {
                if (!(info instanceof ShortcutInfo)) {
                    continue;
                }
                ShortcutInfo shortcutInfo = (ShortcutInfo) info;
                String pkgName = shortcutInfo.getPackageNameInComponent();
                if (!PackageUtils.isEncodedPackage(pkgName)) {
                    continue;
                }
                String source = ShortcutFactory.getLoaderId(shortcutInfo);
                if (!moduleLoaderId.equals(source)) {
                    continue;
                }
                prevShortcutsMap.put(pkgName, shortcutInfo);
            }

            //得到模块的Encoded Package
            Set<String> encodedModulePkgs = new HashSet<>();
            for (DynamicModuleInfo module : moduleInfos) {
                encodedModulePkgs.add(module.getEncodedPkg());
            }

            //找到需要删除的快捷键
            HashSet<String> pkgsDeletedFromDb = new HashSet<>();
            // Removal candidates are the packages that had a shortcut but are absent from the new
            // module list; an empty set is still passed on.
            for (String pkgName : prevShortcutsMap.keySet()) {
                if (!encodedModulePkgs.contains(pkgName)) {
                    pkgsDeletedFromDb.add(pkgName);
                }
            }

            //删除快捷方式
            Log.d(TAG, "delete " + pkgsDeletedFromDb.size() + " from:" +  getClass());
            removeShortcutsForPackages(launcher, pkgsDeletedFromDb);

            //添加和更新快捷方式
            Log.d(TAG, "add or update:" + moduleInfos.size());
            // A module with an existing shortcut is updated and every other module gets a new one;
            // adds are posted to the UI thread, so placement may finish after this method returns.
            for (DynamicModuleInfo module : moduleInfos) {
                String encodedPackage = module.getEncodedPkg();
                if (prevShortcutsMap.containsKey(encodedPackage)) {
                    Log.d(TAG, "update:" + encodedPackage);
                    //已经添加快捷的更新快捷方式
                    updateShortcut(launcher, module);
                } else {
                    Log.d(TAG, "add:" + encodedPackage);
                    //没有添加快捷方式的便添加
                    addShortcut(launcher, module);
                }
            }
        }


    }

    /**
     * Removes every model item for the current user whose package is one of encodedPkgs.
     */
    public final void removeShortcutsForPackages(Launcher launcher, HashSet<String> encodedPkgs) {
        LauncherModel launcherModel = launcher.getModel();
        ModelUtils.removeItems(launcherModel, ItemInfoMatcher.ofPackages(encodedPkgs, Process.myUserHandle()));
    }

    /**
     * Hook to drop modules before registration; the default returns the list unchanged.
     */
    public List<DynamicModuleInfo> filterModules(Launcher launcher, List<DynamicModuleInfo> moduleInfos) {
        return moduleInfos;
    }

    /**
     * Places a new 1x1 shortcut in a free cell reported by the finder. When no free cell is found,
     * nothing is created or saved, and the next sync sees no shortcut for the module and tries to
     * add it again.
     */
    public final void addShortcutToWorkspace(DynamicModuleInfo module, Launcher launcher) {
        WorkspaceCellFinder cellFinder = new WorkspaceCellFinder(launcher);
        int[] cell = new int[2];
        boolean success = cellFinder.findFreeCell(cell, 1, 1);
        if (success) {
            long container = cellFinder.container;
            long screenId = cellFinder.screenInfo.id;
            CellLayout cellLayout = cellFinder.screenInfo.cellLayout;
            //创建快捷方式
            ShortcutInfo info = ShortcutFactory.createShortcut(launcher, module.getModule(), getModuleLoaderId());
            //保存快捷方式
            launcher.getModelWriter().addOrMoveItemInDatabase(info, container, screenId, cell[0], cell[1]);
            info.container = container;
            info.cellX = cell[0];
            info.cellY = cell[1];
            View viewUpdated = launcher.createShortcut(cellLayout, info);
            launcher.getWorkspace().addInScreen(viewUpdated, info);
        }

    }

    /**
     * Each entry is skipped when ModuleChecker reports its class unavailable. Otherwise its icon
     * and name are looked up by name as drawable and string resources and passed, with the url, to
     * the class's constructor through reflection. A failure in one entry is logged and reported,
     * and the loop continues with the next entry.
     */
    @Override
    public List<DynamicModuleInfo> loadModules(Context context) {
        List<DynamicModuleInfo> dynamicModuleInfoList = new ArrayList<>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.dynamic_modules);
        Gson gson = new Gson();
        Log.d(TAG, "loadModules ");
        InputStreamReader reader = new InputStreamReader(inputStream);
        DynamicConfigList configList = gson.fromJson(reader, DynamicConfigList.class);
        // Closing the reader also closes the underlying resource stream; a close failure is
        // ignored because parsing has already finished.
        try {
            reader.close();
        } catch (IOException ignored) {
            // the config has been read
        }
        DynamicModuleConfig[] moduleConfigs = configList.getModuls();
        // A config without a modules array yields an empty list.
        if (moduleConfigs == null) {
            Log.d(TAG, "moduleConfigs is null");
            return dynamicModuleInfoList;
        }

        for (DynamicModuleConfig moduleConfig : moduleConfigs) {
            try {
                if (!ModuleChecker.isModuleAvailable(context, moduleConfig.moduleClass)) {
                    continue;
                }

                // getIdentifier returns 0 when no resource has that name, and the lookup that
                // follows then throws. That is caught below, so a misnamed icon or string only
                // drops this one module.
                int resourceId = context.getResources().getIdentifier(moduleConfig.getIcon(), "drawable", context.getPackageName());
                Drawable drawable = context.getDrawable(resourceId);
                int stringId = context.getResources().getIdentifier(moduleConfig.getName(), "string", context.getPackageName());
                String name = context.getString(stringId);

                // The class must be a ModuleBase with a public (String, Drawable, String)
                // constructor taking name, icon and url in that order; otherwise reflection or the
                // cast throws and the entry is skipped.
                Class clazz = Class.forName(moduleConfig.moduleClass);
                Constructor constructor = clazz.getConstructor(String.class, Drawable.class, String.class);
                ModuleBase module = (ModuleBase) constructor.newInstance(name, drawable, moduleConfig.getUrl());
                module.setModuleId(moduleConfig.getModuleId());

                DynamicModuleInfo moduleInfo = new DynamicModuleInfo(moduleConfig, module);
                dynamicModuleInfoList.add(moduleInfo);
            } catch (Throwable ex) {
                String msg;
                // If building the message itself throws, the crash is reported with a null message
                // and that secondary error is rethrown, which ends the whole load.
                try {
                    msg = "module initialize error id:" + moduleConfig.getModuleId() + " class:" + moduleConfig.getModuleClass();
                } catch (Throwable t) {
                    // report without a message, then rethrow the formatting failure
                    Log.e(TAG, null, ex);

                    Bundle bundle = new Bundle();
                    bundle.putString("PROCESS_TYPE", GaiaEnvironment.getInstance().getProcessType().name());
                    bundle.putString("MSG", null);
                    bundle.putString("MODULE_ID", moduleConfig.getModuleId());
                    CrashLogger.getInstance().logException(ex, "MODULE_INIT_ERROR", bundle);
                    throw t;
                }
                Log.e(TAG, msg, ex);

                Bundle bundle = new Bundle();
                bundle.putString("PROCESS_TYPE", GaiaEnvironment.getInstance().getProcessType().name());
                bundle.putString("MSG", msg);
                bundle.putString("MODULE_ID", moduleConfig.getModuleId());
                CrashLogger.getInstance().logException(ex, "MODULE_INIT_ERROR", bundle);
            }

        }
        Log.e(TAG, "loaded module.size: " + dynamicModuleInfoList.size());

        return dynamicModuleInfoList;
    }

    /**
     * This id is stamped into created shortcuts and compared in syncModules; a subclass that
     * overrides it syncs a separate set of shortcuts.
     */
    public String getModuleLoaderId() {
        return ModuleLoaderId.BUILD_IN_GAME.toString();
    }

    public final void addShortcut(Launcher launcher, DynamicModuleInfo module) {

        launcher.runOnUiThread(() -> {
            addShortcutToWorkspace(module, launcher);
        });
    }

    /**
     * Builds the desired shortcut and merges it into the stored one. The package is decoded here
     * and encoded again in updateShortcutsForPackage before the model is queried.
     */
    public final void updateShortcut(Launcher launcher, DynamicModuleInfo moduleInfo) {
        String pkg = PackageUtils.decodePackage(moduleInfo.getEncodedPkg());
        String source = getModuleLoaderId();
        ShortcutInfo info = ShortcutFactory.createShortcut(launcher, moduleInfo.getModule(), source);
        updateShortcutsForPackage(launcher, pkg, list -> mergeShortcutInfo(info, list));
    }

    public final void updateShortcutsForPackage(Launcher launcher, final String pkg, ModelUtils.ShortcutCallback callback) {
        LauncherModel launcherModel = launcher.getModel();
        String encodedPkg = PackageUtils.encodePackage(pkg);
        ModelUtils.updateShortcuts(launcherModel, encodedPkg, callback);
    }
}

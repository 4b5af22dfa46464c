/*
 * Abstract loader that syncs workspace shortcuts for ModuleInfo lists; subclasses supply
 * readModules, filterModules and getModuleLoaderId. syncModules registers each module, then, under
 * the shared model lock, deletes this loader's shortcuts whose encoded package left the list,
 * updates those still present and adds the rest. New shortcuts are placed according to each
 * module's configured location.
 */
package norlarix;

import loader.ModuleLoader;

import launcherutils.ModelUtils;
import launcherutils.WorkspaceCellFinder;

import android.content.Context;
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
import com.seltatra.commons.utils.LogTagUtils;
import com.seltatra.hider.modules.config.model.LocationStrategy;
import com.seltatra.hider.modules.config.model.ModuleInfo;
import com.seltatra.hider.modules.config.model.ModuleLocation;
import com.seltatra.hider.utils.PackageUtils;
import com.seltatra.hider.utils.ShortcutFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ModuleShortcutUpdater extends ModuleLoader<List<ModuleInfo>> {
    public static final String TAG = LogTagUtils.createTag(ModuleShortcutUpdater.class.getSimpleName());

	public ModuleShortcutUpdater() {}

	public ModuleShortcutUpdater(int i) {}

	/**
	 * Only the first shortcut in allItems is compared, so the list must not be empty. It is
	 * overwritten in place and returned when its title or intent is missing or differs, or when
	 * the new rank is higher (rank 1 to rank 4 updates it); otherwise an empty list is returned.
	 */
	private static ArrayList mergeShortcutInfo(ShortcutInfo validIcon, ArrayList allItems) {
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

	@Override
	public void syncModules(List<ModuleInfo> moduleInfos, Launcher launcher) {

		//用于过滤
		moduleInfos = filterModules(launcher, moduleInfos);

		//注册模块
		ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
		for (ModuleInfo moduleInfo : moduleInfos) {
			moduleRegistry.register(moduleInfo.getModule());
		}

		//建立快捷方式
		String moduleLoaderId = getModuleLoaderId();
		BgDataModel bgDataModel = LauncherModel.sBgDataModel;
		// Scan, removal and dispatch stay under one lock, so other code synchronizing on the same
		// model cannot change the existing shortcuts between them.
		synchronized (bgDataModel) {

			//原有的添加的快捷方式
			Map<String, ShortcutInfo> prevShortcutsMap = new HashMap<>();
			// Only shortcuts that have an encoded package and carry this loader's id are
			// candidates, so loaders with different ids never touch each other's shortcuts.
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
			for (ModuleInfo module : moduleInfos) {
				encodedModulePkgs.add(module.getEncodedPkg());
			}

			//找到需要删除的快捷键
			HashSet<String> pkgsDeletedFromDb = new HashSet<>();
			// With old shortcuts for A and B and new modules B and C, A is removed, B is updated
			// and C is added.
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
			for (ModuleInfo module : moduleInfos) {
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

	private void removeShortcutsForPackages(Launcher launcher, HashSet<String> encodedPkgs) {
		LauncherModel launcherModel = launcher.getModel();
	   	ModelUtils.removeItems(launcherModel, ItemInfoMatcher.ofPackages(encodedPkgs, Process.myUserHandle()));
	}

	/**
	 * Subclasses decide which loaded modules are registered and get shortcuts.
	 */
	public abstract List<ModuleInfo> filterModules(Launcher launcher, List<ModuleInfo> moduleInfos);

	/**
	 * The finder starts from the configured container. With a FIX primary strategy it is pinned to
	 * the configured screen, and the second argument is true unless the fallback is DESKTOP. If no
	 * free 1x1 cell is found, nothing is saved or shown.
	 */
	public final void addShortcutToWorkspace(ModuleInfo module, Launcher launcher) {
		WorkspaceCellFinder cellFinder = new WorkspaceCellFinder(launcher);
		ModuleLocation location = module.getModuleConfig().getLocation();
		boolean lock = location.primary ==  LocationStrategy.FIX;
		boolean fallbackToDesktop = location.fallback == LocationStrategy.DESKTOP;
		cellFinder.container = location.container;

		if (lock) {
			cellFinder.setTargetScreen(location.screen, !fallbackToDesktop);
		}
		int[] cell = new int[2];
		boolean success = cellFinder.findFreeCell(cell, 1, 1);
		if (success) {
			long container = cellFinder.container;
			long screenId = cellFinder.screenInfo.id;
			CellLayout cellLayout = cellFinder.screenInfo.cellLayout;
			//创建快捷方式
		    ShortcutInfo info = ShortcutFactory.createShortcutFromInfo(launcher, module, getModuleLoaderId());
			//保存快捷方式
			launcher.getModelWriter().addOrMoveItemInDatabase(info, container, screenId, cell[0], cell[1]);
			info.container = container;
			info.cellX = cell[0];
			info.cellY = cell[1];
			View viewUpdated = launcher.createShortcut(cellLayout, info);
			launcher.getWorkspace().addInScreen(viewUpdated, info);
		}

	}

	@Override
	public List<ModuleInfo> loadModules(Context context) {
		return readModules(context);
	}

	public abstract List<ModuleInfo> readModules(Context context);


	public abstract String getModuleLoaderId();

	/**
	 * Placement creates and adds views, so it is handed to the UI thread.
	 */
	public final void addShortcut(Launcher launcher, ModuleInfo module) {

		launcher.runOnUiThread(() -> {
			addShortcutToWorkspace(module, launcher);
		});
	}

	/**
	 * The package is decoded here and encoded again in updateShortcutsForPackage before the model
	 * lookup; the rebuilt shortcut is then merged into the stored one.
	 */
	public final void updateShortcut(Launcher launcher, ModuleInfo moduleInfo) {
		final String pkg = PackageUtils.decodePackage(moduleInfo.getEncodedPkg());
		final String source = getModuleLoaderId();
		ShortcutInfo info = ShortcutFactory.createShortcutFromInfo(launcher, moduleInfo, source);
		updateShortcutsForPackage(launcher, pkg, list -> mergeShortcutInfo(info, list));
	}

	private void updateShortcutsForPackage(Launcher launcher, final String pkg, ModelUtils.ShortcutCallback callback) {
		LauncherModel launcherModel = launcher.getModel();
		String encodedPkg = PackageUtils.encodePackage(pkg);
		ModelUtils.updateShortcuts(launcherModel, encodedPkg, callback);
	}
}

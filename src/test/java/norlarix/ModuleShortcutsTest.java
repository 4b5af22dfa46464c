/*
 * Runs the stub Launcher under Robolectric to check how the app's module loaders turn configured
 * modules into home-screen shortcuts. The tests cover which modules get registered, which screen
 * and cell each shortcut takes, and how shortcuts already in the model are kept, updated or
 * dropped. They also check that a bad config entry is logged and skipped. Each test seeds
 * LauncherModel.sBgDataModel through the shared ModelWriter before start(), because the stub binds
 * the model and runs both loaders inside onCreate. Assertions then read the registry, the model
 * and the views on the workspace.
 */
package norlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.android.launcher3.CellLayout;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.model.ModelWriter;
import com.seltatra.hider.modules.ActivityModule;
import com.seltatra.hider.modules.WebModule;
import com.seltatra.hider.modules.config.model.DynamicModuleInfo;
import com.seltatra.hider.utils.ShortcutFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import module.ModuleBase;

@RunWith(RobolectricTestRunner.class)
public class ModuleShortcutsTest {
    /**
     * Ids are one more than the largest id in the model, so on an empty model the first item
     * written gets id 1.
     */
    private final ModelWriter writer = new ModelWriter();

    /**
     * The model and the registry are static or singleton state that outlives one test, so both are
     * emptied here. The expected placements and counts assume a bare workspace with no modules.
     * The registry's map is private and is reached by reflection, so renaming that field makes
     * every test fail here.
     */
    @Before
    public void emptyModelAndRegistry() throws Exception {
        LauncherModel.sBgDataModel.itemsIdMap.clear();
        Field modules = ModuleRegistry.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((Map<?, ?>) modules.get(ModuleRegistry.getInstance())).clear();
    }

    private static Launcher start() {
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /** Title -> "screen:cellX,cellY" of each shortcut the workspace shows. */
    private static Map<String, String> shown(Launcher launcher) {
        // A TreeMap sorts by title, so toString gives a fixed order the tests can compare as one
        // string; two views with the same title would keep only the last.
        Map<String, String> shown = new TreeMap<>();
        for (long id : launcher.getWorkspace().getScreenOrder()) {
            CellLayout screen = launcher.getWorkspace().getScreenWithId(id);
            for (int i = 0; i < screen.getChildCount(); i++) {
                View view = screen.getChildAt(i);
                ItemInfo item = (ItemInfo) view.getTag();
                shown.put(((TextView) view).getText().toString(), item.screenId + ":" + item.cellX + "," + item.cellY);
            }
        }
        return shown;
    }

    /**
     * Takes all 16 cells of a 4x4 screen. Titles are the prefix plus x and y, e.g. "a03" for x 0
     * and y 3, so they never clash with module titles.
     */
    private void fill(long screenId, String title) {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                ShortcutInfo filler = new ShortcutInfo();
                filler.title = title + x + y;
                writer.addOrMoveItemInDatabase(filler, -100, screenId, x, y);
            }
        }
    }

    @Test
    public void loadsConfiguredModules() {
        start();
        ModuleBase settings = ModuleRegistry.getInstance().getModule("activity.settings");
        assertTrue(settings instanceof ActivityModule);
        assertEquals("Settings", settings.getName());
        assertEquals("com.seltatra.hider.ui.SettingActivity", settings.getUrl());
        assertTrue(ModuleRegistry.getInstance().getModule("web.help") instanceof WebModule);
    }

    @Test
    public void showsShortcutsInFreeCells() {
        ShortcutInfo own = new ShortcutInfo();
        own.title = "Own";
        // This item holds 0,0 of screen 0, so the module shortcuts take the next free cells row by
        // row: Settings 1,0 and Help 2,0. News and Weather go to screens 1 and 2.
        writer.addOrMoveItemInDatabase(own, -100, 0, 0, 0);
        Launcher launcher = start();
        assertEquals("{Help=0:2,0, News=1:0,0, Own=0:0,0, Settings=0:1,0, Weather=2:0,0}", shown(launcher).toString());
        assertEquals(5, LauncherModel.sBgDataModel.itemsIdMap.size());
    }

    @Test
    public void registersActivityModulesOfShortcutsInModel() {
        ActivityModule notes = new ActivityModule("Notes", RuntimeEnvironment.getApplication().getDrawable(com.seltatra.hider.R.drawable.ic_module_settings), "com.example.Notes");
        notes.setModuleId("activity.notes");
        // The registry was emptied in setup, so activity.notes can only come from this shortcut in
        // the model; it also keeps its cell 3,3.
        ShortcutInfo shortcut = ShortcutFactory.createShortcut(null, notes, "USER");
        writer.addOrMoveItemInDatabase(shortcut, -100, 0, 3, 3);
        Launcher launcher = start();
        ModuleBase module = ModuleRegistry.getInstance().getModule("activity.notes");
        assertEquals("Notes", module.getName());
        assertEquals("com.example.Notes", module.getUrl());
        assertEquals("0:3,3", shown(launcher).get("Notes"));
    }

    @Test
    public void presetModulesGoToTheirScreensAndFallBackOnlyWithDesktop() {
        // With screens 1 and 2 full, News gets no place at all. Weather falls back to screen 0 at
        // 2,0, the first cell after Settings and Help at 0,0 and 1,0.
        fill(1, "a");
        fill(2, "b");
        Map<String, String> shown = shown(start());
        assertEquals(null, shown.get("News"));
        assertEquals("0:2,0", shown.get("Weather"));
    }

    @Test
    public void failingEntryIsSkippedAndLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        // The three entries are one whose icon has no drawable, one whose class does not exist,
        // and one valid. The "moduls" key stands as written, since the valid entry under it must
        // load.
        String json = "{\"moduls\":[{\"moduleId\":\"bad.one\",\"moduleClass\":\"com.seltatra.hider.modules.WebModule\","
                + "\"icon\":\"no_such_icon\",\"name\":\"module_help\"},{\"moduleId\":\"absent\",\"moduleClass\":\"no.Such\"},"
                + "{\"moduleId\":\"activity.settings\",\"moduleClass\":"
                + "\"com.seltatra.hider.modules.ActivityModule\",\"icon\":\"ic_module_settings\",\"name\":\"module_settings\"}]}";
        // Every raw resource id opens this JSON, and each call gets a fresh stream, so the loader
        // reads this config however many times and with whatever id it asks.
        Resources res = new Resources(app.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(json.getBytes());
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        List<DynamicModuleInfo> modules = new DynamicModuleShortcutLoader().loadModules(context);
        assertEquals(1, modules.size());
        assertEquals("activity.settings", modules.get(0).getModule().getModuleId());
        assertEquals(1, ShadowLog.getLogsForTag("CrashLogger").size()); // an absent module class is skipped, not an error
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("CrashLogger").get(0);
        // The failing icon lookup yields one log line with the module id, process type and error
        // text, and the NotFoundException as its throwable.
        assertTrue(log.msg, log.msg.startsWith("MODULE_INIT_ERROR") && log.msg.contains("MODULE_ID=bad.one")
                && log.msg.contains("PROCESS_TYPE=" + core.GaiaEnvironment.get().getProcessType()) && log.msg.contains("MSG=module initialize error id:bad.one"));
        assertTrue(log.throwable instanceof Resources.NotFoundException);
    }

    @Test
    public void droppedModuleShortcutIsRemoved() {
        WebModule gone = new WebModule("Gone", RuntimeEnvironment.getApplication().getDrawable(com.seltatra.hider.R.drawable.ic_module_help), "https://gone.example.com/");
        gone.setModuleId("web.gone");
        // This web module is not in the config, so start removes its shortcut from both the model
        // and the workspace. Settings and Help then fill 0,0 and 1,0.
        writer.addOrMoveItemInDatabase(ShortcutFactory.createShortcut(null, gone, "BUILD_IN_GAME"), -100, 0, 3, 3);
        Launcher launcher = start();
        assertEquals("{Help=0:1,0, News=1:0,0, Settings=0:0,0, Weather=2:0,0}", shown(launcher).toString());
        assertEquals(4, LauncherModel.sBgDataModel.itemsIdMap.size());
    }

    @Test
    public void existingShortcutIsUpdatedNotAddedAgain() {
        start();
        // Id 1 is the first shortcut written to the empty model, which is Settings. Renaming it
        // checks that the second start rewrites the existing item's title instead of adding
        // another Settings.
        ShortcutInfo settings = (ShortcutInfo) LauncherModel.sBgDataModel.itemsIdMap.get(1L);
        settings.title = "Old";
        Launcher launcher = start();
        assertEquals("Settings", settings.title);
        assertEquals(4, LauncherModel.sBgDataModel.itemsIdMap.size());
        assertEquals("{Help=0:1,0, News=1:0,0, Settings=0:0,0, Weather=2:0,0}", shown(launcher).toString());
    }

    @Test
    public void fullWorkspaceGivesNoShortcut() {
        // Three screens of 16 cells give 48 fillers; with no free cell left, the loaders add
        // nothing and the count stays 48.
        for (long screen = 0; screen < 3; screen++) fill(screen, "f");
        start();
        assertEquals(48, LauncherModel.sBgDataModel.itemsIdMap.size());
    }
}

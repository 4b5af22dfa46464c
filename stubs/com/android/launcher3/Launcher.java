package com.android.launcher3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.model.ModelWriter;

import loader.ModuleLoader;
import norlarix.DynamicModuleShortcutLoader;
import norlarix.PresetModuleUpdater;

/**
 * Stand-in for the Launcher3 home screen, which is outside code that can't be had here: only the members the app
 * calls. It makes a workspace of three 4x4 screens (ids 0, 1, 2), shows the items already in the model, then runs
 * the app's module loaders.
 */
public class Launcher extends Activity {
    private LauncherModel model;
    private ModelWriter modelWriter;
    private Workspace workspace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new LauncherModel(this);
        modelWriter = new ModelWriter();
        workspace = new Workspace(this);
        for (long id = 0; id < 3; id++) {
            workspace.addScreen(id, new CellLayout(this, 4, 4));
        }
        setContentView(workspace);
        // Items are bound synchronously here, whereas Launcher3 loads its model on a worker thread
        // and binds later through callbacks.
        for (ItemInfo item : LauncherModel.sBgDataModel.itemsIdMap) {
            if (item instanceof ShortcutInfo) {
                workspace.addInScreen(createShortcut(workspace.getScreenWithId(item.screenId), (ShortcutInfo) item), item);
            }
        }
        runLoader(new DynamicModuleShortcutLoader());
        runLoader(new PresetModuleUpdater());
    }

    private <T> void runLoader(ModuleLoader<T> loader) {
        loader.registerActivityModules(this);
        loader.syncModules(loader.loadModules(this), this);
    }

    /** A view showing the shortcut's title and icon, tagged with the shortcut. */
    public View createShortcut(ViewGroup parent, ShortcutInfo info) {
        // parent is ignored and a plain TextView is made, whereas Launcher3 inflates a
        // BubbleTextView for the shortcut.
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(info.title);
        if (info.iconBitmap != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), info.iconBitmap), null, null);
        }
        view.setTag(info);
        return view;
    }

    public LauncherModel getModel() {
        return model;
    }

    public ModelWriter getModelWriter() {
        return modelWriter;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    /** The intent that restarts the home screen from scratch, e.g. after the language changed. */
    public static Intent getReloadIntent(Context context) {
        return new Intent(context, Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}

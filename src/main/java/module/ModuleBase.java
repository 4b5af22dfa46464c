/*
 * Holds a launcher module's display data: a name, icon and url fixed at construction, and an id
 * set afterwards.
 */
package module;

import android.graphics.drawable.Drawable;

/**
 * A module of the app, shown on the launcher as a shortcut: its name, icon, a url saying what it opens and its id.
 * Subclasses have a public (String name, Drawable icon, String url) constructor.
 */
public abstract class ModuleBase {
    private final String name;
    private final Drawable icon;
    private final String url;
    /**
     * Null until setModuleId is called. PresetModuleUpdater sets it right after reflective
     * construction, and ModuleRegistry keys modules by it, so a module must get its id before it
     * is registered.
     */
    private String moduleId;

    protected ModuleBase(String name, Drawable icon, String url) {
        this.name = name;
        this.icon = icon;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }
}

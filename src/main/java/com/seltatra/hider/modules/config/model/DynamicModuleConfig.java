/*
 * Field holder for one module's config; only moduleClass is public, and the other fields are
 * reachable only through their getters.
 */
package com.seltatra.hider.modules.config.model;

/** One module of a JSON config: its id, class, icon (drawable name), name (string name) and url. */
public class DynamicModuleConfig {
    public String moduleClass;
    private String moduleId;
    private String icon;
    private String name;
    private String url;

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleClass() {
        return moduleClass;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}

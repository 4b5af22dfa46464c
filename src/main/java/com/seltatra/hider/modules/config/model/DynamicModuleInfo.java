/*
 * Pairs a module config with the module built from it.
 */
package com.seltatra.hider.modules.config.model;

import com.seltatra.hider.utils.PackageUtils;

import module.ModuleBase;

/** A module built from its config. */
public class DynamicModuleInfo {
    /**
     * Protected so that ModuleInfo can return it as its own config type.
     */
    protected final DynamicModuleConfig config;
    private final ModuleBase module;

    public DynamicModuleInfo(DynamicModuleConfig config, ModuleBase module) {
        this.config = config;
        this.module = module;
    }

    public ModuleBase getModule() {
        return module;
    }

    /** The package of the module's shortcut: the module id, encoded. */
    public String getEncodedPkg() {
        // Matches the package ShortcutFactory gives the module's shortcut component, since both
        // encode the same module id.
        return PackageUtils.encodePackage(module.getModuleId());
    }
}

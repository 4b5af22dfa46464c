/*
 * Module info whose config is known to be a ModuleConfig.
 */
package com.seltatra.hider.modules.config.model;

import module.ModuleBase;

/** A module built from a config that carries its location. */
public class ModuleInfo extends DynamicModuleInfo {

    public ModuleInfo(ModuleConfig config, ModuleBase module) {
        super(config, module);
    }

    public ModuleConfig getModuleConfig() {
        // The cast holds because the constructor accepts only a ModuleConfig.
        return (ModuleConfig) config;
    }
}

/*
 * Adds a location to the base module config, read through getLocation.
 */
package com.seltatra.hider.modules.config.model;

/** A module config that also says where the module's shortcut goes. */
public class ModuleConfig extends DynamicModuleConfig {
    private ModuleLocation location;

    public ModuleLocation getLocation() {
        return location;
    }
}

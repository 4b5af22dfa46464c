/*
 * Holds the module configs at the JSON root as one array, exposed through getModuls.
 */
package com.seltatra.hider.modules.config.model;

/** Root of res/raw/dynamic_modules.json. */
public class DynamicConfigList {
    private DynamicModuleConfig[] moduls;

    public DynamicModuleConfig[] getModuls() {
        return moduls;
    }
}

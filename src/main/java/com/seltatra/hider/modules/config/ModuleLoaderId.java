/*
 * Declares the two module loader ids.
 */
package com.seltatra.hider.modules.config;

/** Ids of the module loaders, stored on the shortcuts each one makes. */
public enum ModuleLoaderId {
    BUILD_IN_GAME,
    PRESET
}

/*
 * Plain holder of a shortcut's placement: two strategies plus the container and screen ids.
 */
package com.seltatra.hider.modules.config.model;

/** Where a module's shortcut goes: primary FIX pins it to screen, fallback DESKTOP lets other screens take it. */
public class ModuleLocation {
    public LocationStrategy primary;
    public LocationStrategy fallback;
    public long container;
    public long screen;
}

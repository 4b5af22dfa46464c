/*
 * Two placement strategies for a module's shortcut.
 */
package com.seltatra.hider.modules.config.model;

/** How a module's shortcut is placed: FIX on its configured screen, DESKTOP on any screen of the workspace. */
public enum LocationStrategy {
    FIX,
    DESKTOP
}

/*
 * Thin subclass that passes name, icon and url to ModuleBase unchanged.
 */
package com.seltatra.hider.modules;

import android.graphics.drawable.Drawable;

import module.ModuleBase;

/** A module that opens a web page; its url is the page's address. */
public class WebModule extends ModuleBase {
    public WebModule(String name, Drawable icon, String url) {
        super(name, icon, url);
    }
}

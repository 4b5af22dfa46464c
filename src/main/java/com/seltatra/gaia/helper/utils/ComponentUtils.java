/*
 * Classifies intents and components against the device, the host app and the current guest, using
 * the host context from AppConfig for package lookups. Only redirectPackage changes anything: it
 * rewrites an intent aimed at the host package so that it targets the guest running in this
 * process instead.
 */
package com.seltatra.gaia.helper.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import config.AppConfig;
import core.GaiaContext;

/** Where an intent or component of a guest belongs: the system, the host app or the guest. */
public class ComponentUtils {
    /** An explicit intent (component or package) for a system app of the device. */
    public static boolean isSystemIntent(Intent intent) {
        ComponentName c = intent.getComponent();
        // The component's package wins over the intent's package; an implicit intent with neither
        // counts as non-system.
        String pkg = c != null ? c.getPackageName() : intent.getPackage();
        if (pkg == null) return false;
        try {
            return PkgUtils.isSystemApp(AppConfig.getHostContext().getPackageManager().getApplicationInfo(pkg, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // A package the device does not have is not a system app.
            return false;
        }
    }

    /** An intent for the host app's launcher activity (the way back to the host). */
    public static boolean isHostLaunchIntent(Intent intent) {
        Context host = AppConfig.getHostContext();
        Intent launch = host.getPackageManager().getLaunchIntentForPackage(host.getPackageName());
        // Compares full component names, and yields false when the host has no launcher activity.
        return intent.getComponent() != null && launch != null && intent.getComponent().equals(launch.getComponent());
    }

    public static boolean isHostComponent(ComponentName component) {
        return AppConfig.getHostContext().getPackageName().equals(component.getPackageName());
    }

    /** Points an intent that names the host package at the current guest's package; true if it changed. */
    public static boolean redirectPackage(Intent intent, String hostPackage) {
        Context g = GaiaContext.get().context;
        if (g == null) return false;
        String guest = g.getPackageName();
        ComponentName c = intent.getComponent();
        // Example: with host package h and guest g, component h/.Main becomes g/.Main with the
        // class name kept; the package field is then left untouched.
        if (c != null && hostPackage.equals(c.getPackageName())) {
            intent.setComponent(new ComponentName(guest, c.getClassName()));
            return true;
        }
        if (hostPackage.equals(intent.getPackage())) {
            intent.setPackage(guest);
            return true;
        }
        return false;
    }

    public static ComponentName toComponentName(ServiceInfo info) {
        return new ComponentName(info.packageName, info.name);
    }
}

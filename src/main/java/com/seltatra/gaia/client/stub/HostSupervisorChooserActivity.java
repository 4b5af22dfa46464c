/*
 * Replaces the system chooser for a guest app. prepare turns the guest's ACTION_CHOOSER intent
 * into an explicit start of this activity and keeps the guest caller's result arguments in one
 * bundle extra. onCreate lists the target's guest match first and the device's matches after it,
 * then starts the pick. Only the guest entry goes through ActivityManagerService with those
 * arguments; a device app gets a plain new-task start.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import hook.MethodHook;
import manager.ActivityManagerService;

/**
 * The host's chooser for a guest's chooser intent: lists the guest activity the target names and the device's
 * activities for it, and starts the picked one (a guest one through the engine, with the caller's result request).
 */
public class HostSupervisorChooserActivity extends Activity {
    private static final String EXTRA_CALLER = "GaiaKey@_chooser_caller_";

    public static boolean isChooserIntent(Intent intent) {
        return Intent.ACTION_CHOOSER.equals(intent.getAction());
    }

    /** Points the chooser intent at this activity, with the guest caller's result arguments. */
    public static void prepare(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int userId) {
        Bundle caller = new Bundle();
        caller.putBinder("resultTo", resultTo);
        caller.putString("resultWho", resultWho);
        caller.putInt("requestCode", requestCode);
        caller.putBundle("options", options);
        caller.putInt("userId", userId);
        // With the action cleared, isChooserIntent returns false for this intent, and the explicit
        // class sends it to this activity.
        intent.setAction(null);
        intent.setClassName(AppConfig.getHostContext().getPackageName(), HostSupervisorChooserActivity.class.getName());
        intent.putExtra(EXTRA_CALLER, caller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Bundle caller = getIntent().getBundleExtra(EXTRA_CALLER);
        // choices and labels grow together, so a dialog index picks the matching intent.
        List<Intent> choices = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        // A guest match, if there is one, always takes index 0.
        ResolveInfo guest = MethodHook.resolveGuestActivity(target);
        if (guest != null) {
            choices.add(target);
            labels.add(guest.activityInfo.loadLabel(getPackageManager()));
        }
        for (ResolveInfo info : getPackageManager().queryIntentActivities(target, 0)) {
            // Each device match gets its own copy of the target, made explicit.
            choices.add(new Intent(target).setClassName(info.activityInfo.packageName, info.activityInfo.name));
            labels.add(info.loadLabel(getPackageManager()));
        }
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE))
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    Intent picked = choices.get(which);
                    // Index 0 is the guest entry only when a guest match exists; otherwise it is
                    // the first device app.
                    if (which == 0 && guest != null) {
                        ActivityManagerService.get().startActivity(picked, caller.getBinder("resultTo"),
                                caller.getString("resultWho"), caller.getInt("requestCode"),
                                caller.getBundle("options"), caller.getInt("userId"));
                    } else {
                        startActivity(picked.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    // Both picking and cancelling finish the activity, so it ends however the
                    // dialog closes.
                    finish();
                })
                .setOnCancelListener(d -> finish())
                .show();
    }
}

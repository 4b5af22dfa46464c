package com.seltatra.hider.ui;

import core.NotifySettings;

import apps.OperationCallbacks;

/**
 * Runs after the required-app request started by the notify toggle; its completion stores
 * the toggle's state at that time.
 */
public class NotifyOperationCallback extends OperationCallbacks.Callback {
    private final SettingActivity activity;

    public NotifyOperationCallback(final SettingActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public void onComplete(OperationCallbacks execution) {
        NotifySettings.getInstance().setNotificationEnabled(activity.notifySwitch.isChecked());
    }
}

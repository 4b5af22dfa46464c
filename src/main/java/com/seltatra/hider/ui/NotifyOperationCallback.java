package com.seltatra.hider.ui;

import core.NotifySettings;

import apps.OperationCallbacks;

/**
 * Runs after the required-app request started by the notify toggle; its completion marks
 * notifications as enabled.
 */
public class NotifyOperationCallback extends OperationCallbacks.Callback {
    private final SettingActivity activity;

    public NotifyOperationCallback(final SettingActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public void onComplete(OperationCallbacks execution) {
        // Writes true even if the user has turned the toggle off since the request began.
        NotifySettings.getInstance().setNotificationEnabled(true);
    }
}

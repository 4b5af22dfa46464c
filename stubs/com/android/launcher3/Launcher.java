package com.android.launcher3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Launcher3 home screen, which is outside code that can't be had here:
 * only the members the app calls.
 */
public class Launcher extends Activity {

    /** The intent that restarts the home screen from scratch, e.g. after the language changed. */
    public static Intent getReloadIntent(Context context) {
        return new Intent(context, Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}

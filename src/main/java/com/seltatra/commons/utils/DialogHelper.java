package com.seltatra.commons.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Button;

import com.seltatra.hider.R;

/** Styles shown dialogs the app's way: buttons in the theme's accent colour. */
public class DialogHelper {
    public static void styleDialog(Context context, AlertDialog dialog) {
        TypedValue accent = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true)) return;
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setTextColor(accent.data);
        }
    }
}

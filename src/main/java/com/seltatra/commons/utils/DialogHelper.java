/*
 * Recolours the positive, negative and neutral buttons of an AlertDialog with the theme's
 * colorAccent. Call it after show, since an AlertDialog creates its buttons only then.
 */
package com.seltatra.commons.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;

import com.seltatra.hider.R;

/** Styles shown dialogs the app's way: buttons in the theme's accent colour. */
public class DialogHelper {
    public static void styleDialog(Context context, AlertDialog dialog) {
        TypedValue accent = new TypedValue();
        // With resolveRefs set to true, references are followed, so data holds the colour value
        // itself.
        context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            dialog.getButton(which).setTextColor(accent.data);
        }
    }
}

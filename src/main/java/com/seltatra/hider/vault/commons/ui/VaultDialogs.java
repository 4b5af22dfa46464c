/*
 * Builds a plain list dialog over the vault app's items and reports the tapped one through a
 * callback. The dialog keeps no state of its own.
 */
package com.seltatra.hider.vault.commons.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.seltatra.hider.vault.commons.VaultItem;

import java.util.List;
import java.util.function.Consumer;

import vault.VaultManager;

/** The vault's dialogs. */
public class VaultDialogs {
    /** Lists the vault app's items and hands the chosen one to onSelect. */
    public static void showSelectDialog(Activity activity, VaultManager vaultManager, Consumer<VaultItem> onSelect) {
        List<VaultItem> items = vaultManager.getVaultApp(activity).getItems(activity);
        CharSequence[] labels = new CharSequence[items.size()];
        // labels[i] and items.get(i) share an index, and the click handler relies on this: which
        // is the tapped position, e.g. 0 for the first label.
        for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).label;
        new AlertDialog.Builder(activity)
                .setItems(labels, (dialog, which) -> onSelect.accept(items.get(which)))
                .show();
    }
}

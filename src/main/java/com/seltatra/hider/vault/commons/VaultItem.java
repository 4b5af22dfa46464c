/*
 * Holds one launcher entry as the vault shows it. The activity class name is the value VaultApp
 * stores and matches on.
 */
package com.seltatra.hider.vault.commons;

/** One icon choice of the app: a launcher entry, with its label and icon resource. */
public class VaultItem {
    public final String name;
    public final CharSequence label;
    /**
     * A resource id as ResolveInfo.getIconResource gives it, 0 when the entry has no icon of its
     * own.
     */
    private final int icon;

    public VaultItem(String name, CharSequence label, int icon) {
        this.name = name;
        this.label = label;
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }
}

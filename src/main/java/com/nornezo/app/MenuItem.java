/*
 * Holds one side-menu row: an action type, an icon resource and a label.
 */
package com.nornezo.app;

public final class MenuItem {
    public MenuItem(MainActivity activity, int type, int icon, String label) {
        this.type = type;
        this.iconRes = icon;
        this.label = label;
    }

    public int type;

    public int iconRes;

    public String label;
}

/*
 * Rebuilds the side-menu entries on every open and shows the left panel. The list is kept in
 * activity.menuItems because MenuItemClickListener maps a clicked position back to a type through
 * it, so the order here decides which action each row runs.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;

import java.util.ArrayList;

import nornezo.live.screen.stream.foryoutube.R;

final class OpenMenuListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.menuItems = new ArrayList<MenuItem>();
        // The upgrade row is added first only when App.isPremium is false, which shifts every
        // later row down by one position.
        if (!App.isPremium()) {
            activity.menuItems.add(new MenuItem(
                    activity,
                    6,
                    R.drawable.premium_upgrade_54,
                    "Premium upgrade"));
        }
        activity.menuItems.add(new MenuItem(activity,
                3,
                R.drawable.star_54,
                "Encourage Us"));
        activity.menuItems.add(new MenuItem(activity,
                4,
                R.drawable.thumb_54,
                "Invite a friend"));
        activity.menuItems.add(new MenuItem(activity,
                5,
                R.drawable.facebook_54,
                "Mention on Facebook"));
        activity.menuItems.add(new MenuItem(activity,
                2,
                R.drawable.about_54,
                "About"));
        MenuRowAdapter adapter = new MenuRowAdapter(this.activity,
                activity,
                R.layout.menu_row,
                activity.menuItems);
        activity.panelList.setAdapter(adapter);
        // A null view comes from StartupTask and marks the open as immediate on the PanelManager.
        if (null == v) {
            activity.panelManager.immediate = true;
        }
        activity.panelManager.open(activity.leftPanel);
    }

    OpenMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

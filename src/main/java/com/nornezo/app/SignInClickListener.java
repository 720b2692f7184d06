package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.YouTubeSession;
import com.nornezo.App;

import bolts.Helpers;

/**
 * Shows "You are offline!" when Helpers.isOnline(activity) is false. Otherwise it starts sign-in
 * through YouTubeSession.
 */
final class SignInClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        if (!Helpers.isOnline(activity)) {
            App.showSimpleDialog(activity, "Error", "You are offline!");
        } else {
            YouTubeSession.getInstance().chooseAccount(activity);
        }
    }

    SignInClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

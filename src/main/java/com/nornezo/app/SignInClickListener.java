package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.YouTubeSession;
import com.nornezo.App;

import bolts.b;

/**
 * Shows "You are offline!" when b.a(activity) is false. Otherwise it starts sign-in through
 * YouTubeSession.
 */
final class SignInClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        if (!b.a(activity)) {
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

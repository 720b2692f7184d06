package com.nornezo.app;

import android.view.View;

import com.nornezo.google.api.AccountManager;
import com.nornezo.widgets.Dialogs;

import bolts.b;

/**
 * Shows "You are offline!" when b.a(activity) is false. Otherwise it starts sign-in through
 * AccountManager.
 */
final class SignInClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        if (!b.a(activity)) {
            Dialogs.showAlert(activity, "Error", "You are offline!");
        } else {
            AccountManager.getInstance().signIn(activity);
        }
    }

    SignInClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

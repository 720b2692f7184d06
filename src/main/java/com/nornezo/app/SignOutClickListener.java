package com.nornezo.app;

import android.view.View;

import com.nornezo.google.api.AccountManager;

/**
 * Signing out stores an empty account name, then refreshes the strips.
 */
final class SignOutClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        AccountManager.getInstance().setAccountName("");
        activity.updateSignInState();
    }

    SignOutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

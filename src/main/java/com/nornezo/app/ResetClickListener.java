package com.nornezo.app;

import android.view.View;

import com.nornezo.google.api.AccountManager;

/**
 * Drops the custom channel and refreshes, so the screen falls back to the signed-in or sign-in
 * strip.
 */
final class ResetClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        AccountManager.getInstance();
        AccountManager.resetCustomChannel();
        activity.updateSignInState();
    }

    ResetClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

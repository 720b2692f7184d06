package com.nornezo.app;

import com.nornezo.google.api.AccountManager;

/**
 * Receives the custom channel dialog result, saves the token and account name, then refreshes the
 * strips.
 */
public final class AuthCallbackImpl implements AuthCallback {
    public AuthCallbackImpl(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onComplete(String refreshToken, String accountName) {
        AccountManager.getInstance();
        AccountManager.setCredentials(refreshToken, accountName);
        activity.updateSignInState();
    }

    private MainActivity activity;
}

package com.nornezo.app;

import com.nornezo.billing.YouTubeSession;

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
        YouTubeSession.getInstance();
        YouTubeSession.setRtmpUrlAndKey(refreshToken, accountName);
        activity.updateSignInState();
    }

    private MainActivity activity;
}

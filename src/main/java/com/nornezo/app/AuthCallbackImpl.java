package com.nornezo.app;

import com.nornezo.billing.YouTubeSession;

/**
 * Receives the custom channel dialog result, saves the RTMP URL and stream key, then refreshes the
 * strips.
 */
public final class AuthCallbackImpl implements AuthCallback {
    public AuthCallbackImpl(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onComplete(String rtmpUrl, String streamKey) {
        YouTubeSession.setRtmpUrlAndKey(rtmpUrl, streamKey);
        activity.updateSignInState();
    }

    private MainActivity activity;
}

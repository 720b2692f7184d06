/*
 * Clears the saved RTMP configuration through YouTubeSession, then calls updateSignInState so the
 * main screen's strips match what remains.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.YouTubeSession;

final class ResetClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        YouTubeSession.clearRtmp();
        activity.updateSignInState();
    }

    ResetClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

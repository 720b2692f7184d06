/*
 * Opens the custom channel dialog; AuthCallbackImpl then saves the entered RTMP URL and key and
 * refreshes the main screen.
 */
package com.nornezo.app;

import android.view.View;

final class SetupCustomClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        CustomChannelDialog.show(activity, new AuthCallbackImpl(activity));
    }

    SetupCustomClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

/*
 * Sets the YouTubeSession account name to empty, then calls updateSignInState so the strips
 * reflect that no account is set.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.billing.YouTubeSession;

final class SignOutClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        YouTubeSession.getInstance().setAccountName("");
        activity.updateSignInState();
    }

    SignOutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

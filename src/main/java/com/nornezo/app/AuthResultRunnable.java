/*
 * Runs on the UI thread with the status code StreamUrlCallback received and picks the next screen.
 * Code 1 launches the carried intent, code 2 opens AccountActivity, and any other code opens
 * GoliveActivity if a publish URL exists, else an error dialog; each path then refreshes the
 * strips.
 */
package com.nornezo.app;

import android.content.Intent;

import com.nornezo.billing.YouTubeSession;
import com.nornezo.App;

import bolts.Helpers;

final class AuthResultRunnable implements Runnable {
    @Override
    public final void run() {
        Helpers.hideProgress();
        if (resultCode == 1) {
            Helpers.showProgress(owner.activity, "Asking authorization...");
            // Request code 54323 is handled in MainActivity.onActivityResult, which hides this
            // progress and calls startGoLive again on success.
            owner.activity.startActivityForResult(this.data, 54323);
        } else {
            if (resultCode == 2) {
                Intent cfgIntent = new Intent(owner.activity, AccountActivity.class);
                owner.activity.startActivityForResult(cfgIntent, 11);
            } else {
                boolean failed = YouTubeSession.getInstance().getPublishUrl().isEmpty();
                if (failed) {
                    App.showSimpleDialog(owner.activity, "YouTube settings", "Error fetching stream url");
                } else {
                    Intent intent = new Intent(this.owner.activity, GoliveActivity.class);
                    owner.activity.startActivityForResult(intent, 0);
                }
            }
        }

        owner.activity.updateSignInState();
    }

    AuthResultRunnable(StreamUrlCallback owner, int resultCode, Intent data) {
        this.owner = owner;
        this.resultCode = resultCode;
        this.data = data;
    }

    private StreamUrlCallback owner;

    private int resultCode;

    private Intent data;
}

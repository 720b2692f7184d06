/*
 * Passes the status check result to the UI thread: each result is wrapped in an AuthResultRunnable
 * and run through MainActivity's runOnUiThread.
 */
package com.nornezo.app;

import android.content.Intent;

import com.nornezo.billing.AuthResultListener;

final class StreamUrlCallback implements AuthResultListener {

    @Override
    public final void onResult(int statusCode, Intent errorIntent) {
        activity.runOnUiThread(
                new AuthResultRunnable(
                        this, statusCode, errorIntent));
    }

    StreamUrlCallback(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;
}

/*
 * Click handler that finishes the AccountActivity it was constructed with, closing that screen
 * whichever view is clicked.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Finishes the screen.
 */
final class GoBackClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.finish();
    }

    GoBackClickListener(AccountActivity activity) {
        this.activity = activity;
    }

    private AccountActivity activity;
}

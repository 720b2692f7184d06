/*
 * Click handler that finishes the GoliveActivity it was constructed with, closing that screen
 * whichever view is clicked.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Finishes the screen.
 */
final class GoliveNavListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.finish();
    }

    GoliveNavListener(GoliveActivity activity) {
        this.activity = activity;
    }

    private GoliveActivity activity;
}

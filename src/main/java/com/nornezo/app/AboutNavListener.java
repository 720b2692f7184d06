/*
 * Click handler that finishes the AboutActivity it was constructed with, closing that screen
 * whichever view is clicked.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Finishes the screen.
 */
final class AboutNavListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.finish();
    }

    AboutNavListener(AboutActivity activity) {
        this.activity = activity;
    }

    private AboutActivity activity;
}

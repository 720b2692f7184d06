/*
 * Click handler that opens the YouTube live dashboard web page through a view intent started from
 * the activity given to the constructor.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the YouTube live dashboard page.
 */
final class DashboardClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/live_dashboard")));
    }

    DashboardClickListener(Activity activity) {
        this.activity = activity;
    }

    private Activity activity;
}

/*
 * Click handler that sends a view intent for the store page, built as a market details address
 * from the activity's own package name, from that activity.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page.
 */
final class AboutVisitListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    AboutVisitListener(Activity activity) {
        this.activity = activity;
    }

    private Activity activity;
}

/*
 * Click handler that opens the YouTube help page about enabling live streaming, through a view
 * intent started from the activity given to the constructor.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the help page on enabling live streaming.
 */
final class HowToClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/youtube/answer/2474026")));
    }

    HowToClickListener(Activity activity) {
        this.activity = activity;
    }

    private Activity activity;
}

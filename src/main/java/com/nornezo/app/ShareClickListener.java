/*
 * Click handler that opens a chooser for a plain-text send intent whose text is the watch URL that
 * YouTubeSession returns at the moment of the click.
 */
package com.nornezo.app;

import android.content.Intent;
import android.view.View;

import com.nornezo.billing.YouTubeSession;

/**
 * Shares the stream's watch URL as text.
 */
final class ShareClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, YouTubeSession.getWatchUrl());
        activity.startActivity(Intent.createChooser(send, "Share with ..."));
    }

    ShareClickListener(GoliveActivity activity) {
        this.activity = activity;
    }

    private GoliveActivity activity;
}

package com.nornezo.app;

import android.view.View;

import com.nornezo.coders.Screener;

/**
 * Asks for screen capture; GoliveActivity.onActivityResult takes the answer under request 13.
 */
final class GoliveClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.startActivityForResult(Screener.getInstance().createCaptureIntent(activity), 13);
    }

    GoliveClickListener(GoliveActivity activity) {
        this.activity = activity;
    }

    private GoliveActivity activity;
}

/*
 * Handles the main screen's get-ready button: it blocks premium resolutions with a dialog and
 * otherwise starts the go-live flow.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;
import com.nornezo.video.Resolution;
import com.nornezo.coders.Screener;

final class GetReadyClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        Screener.getInstance();
        // The check reads only the parsed wanted resolution's premium flag; the return below skips
        // startGoLive.
        boolean premiumReso = Resolution.parse(Screener.getWantedResolution()).premium;
        if (premiumReso) {
            App.showSimpleDialog(activity, "Sorry", "This resolution is premium only, please upgrade!");
            return;
        }
        activity.startGoLive();
    }

    GetReadyClickListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

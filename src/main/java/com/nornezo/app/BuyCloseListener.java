/*
 * Closes the BuyActivity given at construction by calling finish when its view is clicked.
 */
package com.nornezo.app;

import android.view.View;

final class BuyCloseListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.finish();
    }

    BuyCloseListener(BuyActivity activity) {
        this.activity = activity;
    }

    private BuyActivity activity;
}

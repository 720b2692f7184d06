/*
 * Forwards a click on its view to startPurchase on the BuyActivity given at construction.
 */
package com.nornezo.app;

import android.view.View;

final class BuyClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.startPurchase();
    }

    BuyClickListener(BuyActivity activity) {
        this.activity = activity;
    }

    private BuyActivity activity;
}

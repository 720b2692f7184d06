/*
 * Closes the main activity's slide panel through its PanelManager when the close button is
 * clicked.
 */
package com.nornezo.app;

import android.view.View;

final class ClosePanelListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        activity.panelManager.close();
    }

    ClosePanelListener(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

/*
 * Runs once from the toolbar's message queue after MainActivity's onCreate. It opens the side menu
 * when PanelManager.debugType is LEFT and shows the verification notice when it is still pending.
 */
package com.nornezo.app;

import com.nornezo.App;
import com.nornezo.widgets.PanelManager;

final class StartupTask implements Runnable {
    @Override
    public final void run() {
        if (PanelManager.debugType == PanelManager.TYPE.LEFT) {
            // A null view tells OpenMenuListener to open the panel with immediate set.
            activity.openPanelListener.onClick(null);
        }
        if (App.verificationRequired && !App.accountVerified) {
            // The flag is cleared first, so a later StartupTask skips the notice.
            App.verificationRequired = false;
            App.showSimpleDialog(activity, "Information", "YouTube requires your account to be verified in order 'Stream Now' feature to be enabled. \n\nIf you don't like to verify your account with YouTube, please use the custom channel option.");
        }
    }

    StartupTask(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

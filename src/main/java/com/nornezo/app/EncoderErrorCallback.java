/*
 * Retries capture when an error arrives while Screener is still starting.
 */
package com.nornezo.app;

import com.nornezo.coders.Screener;
import com.nornezo.widgets.ErrorCallback;

final class EncoderErrorCallback implements ErrorCallback {
    @Override
    public final void onError() {

        // Errors outside the starting phase are ignored; a failed retry updates the service
        // notification.
        if (Screener.getInstance().isStarting()) {
            if (!Screener.getInstance().startCapture())
                service.updateNotification("Error!", "Cannot start the encoder");
        }
    }

    EncoderErrorCallback(AppService service) {
        this.service = service;
    }

    private AppService service;
}

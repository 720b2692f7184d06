/*
 * Handler task that puts one frame bitmap on the service's overlay view, and does nothing when the
 * overlay view is null at run time.
 */
package com.nornezo.app;

import android.graphics.Bitmap;

final class PreviewFrameUpdater implements Runnable {
    @Override
    public final void run() {
        if (owner.service.overlayView != null) {
            owner.service.overlayView.setImageBitmap(bitmap);
        }
    }

    PreviewFrameUpdater(PreviewFrameListener owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    private PreviewFrameListener owner;

    private Bitmap bitmap;
}

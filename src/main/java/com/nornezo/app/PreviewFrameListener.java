/*
 * Receives encoder frames and, only while AppService.notifying is set, posts each one to the
 * service's handler so PreviewFrameUpdater shows it.
 */
package com.nornezo.app;

import android.graphics.Bitmap;

import com.nornezo.coders.FrameListener;

final class PreviewFrameListener implements FrameListener {
    @Override
    public final void onFrame(Bitmap frame) {
        if (AppService.notifying) {
            this.service.handler.post(new PreviewFrameUpdater(this, frame));
        }
    }

    PreviewFrameListener(AppService service) {
        this.service = service;
    }

    final AppService service;
}

package com.nornezo.coders;

import android.media.projection.MediaProjection;

import com.nornezo.app.AppService;

/**
 * The end of the screen capture ends the recorder, the virtual display and the service.
 */
final class MediaProjectionCallback extends MediaProjection.Callback {
    private Screener screener;

    MediaProjectionCallback(Screener screener) {
        this.screener = screener;
    }

    @Override
    public void onStop() {
        if (screener.encoder != null) {
            screener.encoder.stopRecording();
            screener.encoder = null;
        }
        screener.releaseVirtualDisplay();
        screener.state = Screener.MyState.IS_IDLE;
        AppService.stopStreaming();
    }
}

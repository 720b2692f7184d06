package com.nornezo.app;

/**
 * Receives the two values entered in the custom channel dialog.
 */
public interface AuthCallback {
    void onComplete(String rtmpUrl, String streamKey);
}

/*
 * No-argument callback; BubbleOverlay runs it when its countdown ends.
 */
package com.nornezo.widgets;

public interface ErrorCallback {
    void onError();
}

package com.nornezo.coders;

import android.hardware.display.VirtualDisplay;

/**
 * Callbacks of the capture's virtual display; the capture needs none of them.
 */
final class VirtualDisplayCallback extends VirtualDisplay.Callback {
    VirtualDisplayCallback(Screener screener) {
    }
}

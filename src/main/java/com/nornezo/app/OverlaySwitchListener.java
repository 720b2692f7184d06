/*
 * Writes the overlay switch's new state through App.setCameraActive whenever the checked state
 * changes after the listener is attached.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

final class OverlaySwitchListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean checked) {
        App.setCameraActive(checked);
    }

    OverlaySwitchListener(MainActivity activity) {
    }
}

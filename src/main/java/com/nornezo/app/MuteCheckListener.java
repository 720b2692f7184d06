/*
 * Checkbox listener that saves each new checked state through App.setMicMuted; the GoliveActivity
 * passed to its constructor is not kept.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

/**
 * Stores the microphone mute choice.
 */
final class MuteCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean checked) {
        App.setMicMuted(checked);
    }

    MuteCheckListener(GoliveActivity activity) {
    }
}

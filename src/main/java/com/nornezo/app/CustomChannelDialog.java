/*
 * Builds and shows, in one call, a dialog with two stacked text fields for an RTMP URL and a
 * stream key, and returns the dialog.
 */
package com.nornezo.app;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for the RTMP URL and the stream key of a custom channel and hands both on.
 */
public final class CustomChannelDialog {
    public static AlertDialog show(MainActivity activity, AuthCallback callback) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText url = new EditText(activity);
        url.setHint("rtmp://server/app");
        url.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        layout.addView(url);
        EditText key = new EditText(activity);
        key.setHint("Stream key");
        layout.addView(key);
        // Cancel has no listener, so it only closes the dialog and the callback never runs; OK
        // always runs it, passing both fields trimmed, as empty strings if left blank.
        return new AlertDialog.Builder(activity)
                .setTitle("Custom RTMP channel")
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", (dialog, which) -> callback.onComplete(
                        url.getText().toString().trim(), key.getText().toString().trim()))
                .show();
    }
}

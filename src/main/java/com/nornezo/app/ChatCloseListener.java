/*
 * Closes the ChatActivity given at construction by calling finish when its view is clicked.
 */
package com.nornezo.app;

import android.view.View;

final class ChatCloseListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        activity.finish();
    }

    ChatCloseListener(ChatActivity activity) {
        this.activity = activity;
    }

    private ChatActivity activity;
}

package com.nornezo.app;

import android.view.View;

/**
 * Scrolls to the newest message and shows the no-message text only when there is none.
 */
final class ChatScrollRunnable implements Runnable {
    @Override
    public final void run() {
        int count = activity.messages.size();
        activity.noMessageText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        if (count > 0) activity.chatList.setSelection(count - 1);
    }

    ChatScrollRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    private ChatActivity activity;
}

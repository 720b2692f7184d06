/*
 * List adapter that fills each chat row from a ChatMessage, setting its author, message text and
 * publish time into three text views of the layout given to the constructor.
 */
package com.nornezo.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nornezo.billing.ChatMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import nornezo.live.screen.stream.foryoutube.R;

/**
 * One row a chat message: author, text and time.
 */
final class ChatAdapter extends ArrayAdapter<ChatMessage> {
    ChatAdapter(ChatActivity activity, int layout, ArrayList<ChatMessage> messages) {
        super(activity, layout, messages);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one; otherwise it inflates the stored
        // layout through the ChatActivity that is the adapter's context, using parent only for
        // layout params.
        View row = convertView != null ? convertView
                : ((ChatActivity) getContext()).getLayoutInflater().inflate(layout, parent, false);
        // A message without publishedAt gets an empty time; otherwise its millisecond value is
        // shown as a time of day in the default locale.
        ChatMessage message = getItem(position);
        ((TextView) row.findViewById(R.id.chat_row_author)).setText(message.authorName);
        ((TextView) row.findViewById(R.id.chat_row_text)).setText(message.messageText);
        ((TextView) row.findViewById(R.id.chat_row_time)).setText(message.publishedAt == null ? ""
                : DateFormat.getTimeInstance().format(new Date(message.publishedAt.getValue())));
        return row;
    }

    private int layout;
}

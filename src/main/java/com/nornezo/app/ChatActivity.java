package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornezo.coders.Screener;
import com.nornezo.billing.ChatMessage;
import com.nornezo.billing.CommentsCallback;
import com.nornezo.billing.YouTubeSession;
import com.nornezo.widgets.BaseActivity;

import java.util.ArrayList;

import nornezo.live.screen.stream.foryoutube.R;

public class ChatActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Static, so the fetch throttle carries over when the activity is recreated and is shared by
     * all instances.
     */
    private static long lastFetchTime = 0;
    ListView chatList;
    TextView noMessageText;
    ArrayList<ChatMessage> messages = new ArrayList<>();
    ChatAdapter chatAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.comment_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new ChatCloseListener(this));
        noMessageText = (TextView) findViewById(R.id.chat_no_message_text);
        chatList = (ListView) findViewById(R.id.chat_view);
    }

    // Copies the fetched messages into a fresh list and rebinds the adapter
    private void refreshMessages() {
        // Each refresh builds a new list of field copies, so the rows do not share objects with
        // YouTubeSession's list. An empty source gives an empty list.
        messages = new ArrayList<>();
        for (ChatMessage source : YouTubeSession.getInstance().getChatMessages()) {
            ChatMessage copy = new ChatMessage();
            copy.publishedAt = source.publishedAt;
            copy.authorName = source.authorName;
            copy.messageText = source.messageText;
            messages.add(copy);
        }
        chatAdapter = new ChatAdapter(this, R.layout.chat_row, messages);
        chatList.setAdapter(chatAdapter);
        // Posted so the scroll runs after the list has processed the new adapter.
        chatList.post(new ChatScrollRunnable(this));
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch happens only while streaming and at most once per 5000 ms. For example, a resume
        // at 3000 ms after a fetch at 0 is skipped. lastFetchTime is updated even when not
        // connected, so the next try also waits 5 s.
        if(bolts.Helpers.isOnline(this) && !Screener.getInstance().isIdle()) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastFetchTime;
            if(elapsed >= 5000) {
                lastFetchTime = now;
                if(YouTubeSession.getInstance().hasAccount()) {
                    bolts.Helpers.showProgress(this, "Fetching chat messages");
                    YouTubeSession.getInstance().fetchComments(new ChatFetchCallback());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    private class ChatFetchCallback implements CommentsCallback {

        /**
         * Status 0 means success. The progress dialog is dismissed and the list is rebuilt on the
         * UI thread because views may only be touched there.
         */
        @Override
        public void onFetchComplete(int res) {
            runOnUiThread(() -> {
                bolts.Helpers.hideProgress();
                if(res == 0)
                    refreshMessages();
            });
        }
    }
}

package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornezo.coders.Screener;
import com.nornezo.core.account.AccountManager;
import com.nornezo.core.account.ChatMessage;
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
        // AccountManager's list. An empty source gives an empty list.
        messages = new ArrayList<>();
        for (ChatMessage source : AccountManager.get().getChatMessages()) {
            ChatMessage copy = new ChatMessage();
            copy.time = source.time;
            copy.author = source.author;
            copy.text = source.text;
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
        if(bolts.b.a(this) && Screener.get().isStreaming()) {
            long now = System.currentTimeMillis();
            long timeleft = now - lastFetchTime;
            if(timeleft >= 5000) {
                lastFetchTime = now;
                if(AccountManager.get().isConnected()) {
                    bolts.b.a(this, "Fetching chat messages");
                    AccountManager.get().fetchChatMessages(new ChatFetchCallback());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    private class ChatFetchCallback implements AccountManager.ChatCallback {

        /**
         * An empty errors array means success. The list is rebuilt on the UI thread because views
         * may only be touched there.
         */
        @Override
        public void onResult(Object... errors) {
            if(errors.length == 0)
                runOnUiThread(() -> refreshMessages());
        }
    }
}

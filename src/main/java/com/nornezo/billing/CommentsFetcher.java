/*
 * Background thread that loads the live chat messages for the chat id stored in preferences
 * through the YouTube Data API, using the session's transport, JSON factory and OAuth credential.
 * The result replaces session.chatMessages. The listener set by fetchComments is called once with
 * the status and then cleared.
 */
package com.nornezo.billing;

import android.content.Intent;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;

import java.util.List;

final class CommentsFetcher extends Thread {

    private Intent intent = null;
    private YouTubeSession session;
    CommentsFetcher(YouTubeSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Without a listener nothing is fetched.
        if (session.commentsListener != null) {
            try {
                session.commentsStatus = 0;
                try {
                    String liveChatId = YouTubeSession.getChatId();
                    YouTube youtube = new YouTube.Builder(session.httpTransport, session.jsonFactory, session.credential)
                            .setRootUrl(YouTubeSession.rootUrl())
                            .setApplicationName("LiViStCh").build();

                    YouTube.LiveChatMessages.List liveChatMessages = youtube.liveChatMessages().
                            list(liveChatId, "id,snippet,authorDetails");
                    LiveChatMessageListResponse response = liveChatMessages.execute();
                    List<LiveChatMessage> items = response.getItems();
                    // Clearing happens only after execute succeeds, so a failed request leaves the
                    // previous messages in place.
                    session.chatMessages.clear();
                    if (!items.isEmpty()) {
                        for (LiveChatMessage msg : items) {
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.authorName = msg.getAuthorDetails().getDisplayName();
                            chatMessage.messageText = msg.getSnippet().getDisplayMessage();
                            chatMessage.publishedAt = msg.getSnippet().getPublishedAt();
                            session.chatMessages.add(chatMessage);
                        }
                    }

                } catch (Exception ex) {
                    // Status 2 signals failure; 0 was set before the request.
                    session.commentsStatus = 2;
                }
                // The listener is dropped after one call, so each fetchComments delivers at most
                // one result, on this worker thread. Exceptions thrown by the listener are
                // swallowed by the outer catch.
                if (session.commentsListener != null) {
                    session.commentsListener.onFetchComplete(session.commentsStatus);
                    session.commentsListener = null;
                }
            } catch (Exception ex) {
            }
        }
    }

}

/*
 * Holder for one live chat message, filled by CommentsFetcher.
 */
package com.nornezo.billing;

import com.google.api.client.util.DateTime;

public class ChatMessage {
    public String authorName;
    public String messageText;
    public DateTime publishedAt;
}

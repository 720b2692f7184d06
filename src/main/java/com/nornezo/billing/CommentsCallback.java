package com.nornezo.billing;

/**
 * Receives the fetch status: 0 on success, 2 when the request failed.
 */
public interface CommentsCallback {
    void onFetchComplete(int res);
}

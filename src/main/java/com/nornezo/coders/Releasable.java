package com.nornezo.coders;

/**
 * The stream's stats listener, called about once a second while streaming.
 */
public interface Releasable {
    void release();
}

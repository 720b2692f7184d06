package com.nornezo.coders;

import com.nornezo.video.Resolution;

/**
 * The stream's figures for the notification, refreshed about once a second.
 */
public final class StreamStats {
    public Resolution resolution = new Resolution();
    /** Bits per second sent over the last interval. */
    public long bitrate;
    public int fps, sentFrames, capturedFrames, bufferUsed, bufferSize;
    /** Milliseconds since the stream started. */
    public long duration;

    private Screener screener;
    private int lastCaptured;

    StreamStats(Screener screener) {
        this.screener = screener;
    }

    /** Refreshes the figures when a second has passed and tells the listener. */
    final void update(long now) {
        Screener s = screener;
        long interval = now - s.lastTime;
        if (s.rtmper == null || interval < 1000) return;
        long sent = s.rtmper.getSentBytes();
        resolution = s.resolution;
        bitrate = (sent - s.totalBytes) * 8000 / interval;
        capturedFrames = s.sentCount;
        fps = (int) ((capturedFrames - lastCaptured) * 1000 / interval);
        sentFrames = s.rtmper.getSentFrames();
        duration = now - s.sessionStart;
        bufferUsed = s.rtmper.getBufferedCount();
        bufferSize = s.rtmper.getBufferSize();
        s.dropCount = s.rtmper.getDroppedFrames();
        s.totalBytes = sent;
        s.lastTime = now;
        lastCaptured = capturedFrames;
        Releasable listener = s.listener;
        if (listener != null) listener.release();
    }
}

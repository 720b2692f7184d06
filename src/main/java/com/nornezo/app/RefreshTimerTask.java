/*
 * Self-rescheduling tick: each run reposts itself on the activity handler after 999 ms, then calls
 * ensureStarted.
 */
package com.nornezo.app;

final class RefreshTimerTask implements Runnable {
    @Override
    public final void run() {
        activity.handler.postDelayed(this, 999L);
        activity.ensureStarted();
    }

    RefreshTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;
}

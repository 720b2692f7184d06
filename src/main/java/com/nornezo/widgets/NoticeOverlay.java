/*
 * Adds one view as a window over other apps and removes it after the given seconds on the main
 * looper. A new show first removes the previous view and cancels its timer, and hide may also end
 * it early.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows a view over other apps for some seconds.
 */
public final class NoticeOverlay {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static WindowManager windowManager;
    private static View view;

    public static void show(Context context, View notice, WindowManager.LayoutParams params, int seconds) {
        hide();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = notice;
        windowManager.addView(notice, params);
        // The long multiply keeps large second counts from overflowing int.
        handler.postDelayed(NoticeOverlay::hide, seconds * 1000L);
    }

    public static void hide() {
        handler.removeCallbacksAndMessages(null);
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }
    }
}

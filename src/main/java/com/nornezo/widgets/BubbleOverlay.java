/*
 * Shows a single round countdown bubble in an overlay window and counts it down once a second on
 * the main looper. All state is static: show replaces any bubble already up, stores the callback
 * and count, adds the window and schedules tick. Each tick lowers the count and reschedules itself
 * until zero, then removes the window and runs the callback. hide cancels pending ticks and
 * removes the window, so it can end the countdown early without the callback firing.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.nornezo.App;

/**
 * A round countdown bubble over other apps. At zero it removes itself and calls back.
 */
public final class BubbleOverlay {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static WindowManager windowManager;
    private static TextView bubble;
    private static ErrorCallback callback;
    private static int remaining;

    public static void show(Context context, ErrorCallback cb, int seconds, int sizeDp) {
        // Clearing first keeps at most one bubble window and one tick chain alive.
        hide();
        callback = cb;
        remaining = seconds;
        bubble = new TextView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xccc62828);
        bubble.setBackground(circle);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(32);
        bubble.setGravity(Gravity.CENTER);
        bubble.setText(String.valueOf(remaining));
        int size = App.spToPx(sizeDp);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(bubble, params);
        // With seconds = 3 the bubble shows 3, then 2, then 1, and the callback runs about three
        // seconds after show; seconds of 1 or less fire it at the first tick.
        handler.postDelayed(BubbleOverlay::tick, 1000L);
    }

    private static void tick() {
        if (bubble == null) return;
        if (--remaining > 0) {
            bubble.setText(String.valueOf(remaining));
            handler.postDelayed(BubbleOverlay::tick, 1000L);
        } else {
            // The callback is copied before hide clears the field, so it can still be called once
            // the bubble is gone.
            ErrorCallback cb = callback;
            hide();
            cb.onError();
        }
    }

    public static void hide() {
        // A null token removes every pending tick posted on this handler.
        handler.removeCallbacksAndMessages(null);
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
        callback = null;
    }
}

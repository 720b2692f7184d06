package com.nornezo.app;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.nornezo.coders.CameraEngine;

/**
 * Drags the overlay window with the finger. A touch that moves 3 px or less on both axes counts as
 * a tap, which toggles the camera session.
 */
final class OverlayTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN records the window position and raw touch point that later moves are
            // measured from.
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                startX = params.x;
                startY = params.y;
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                return false;
            // ACTION_UP toggles the camera only when the gesture was not a drag.
            case MotionEvent.ACTION_UP:
                if (!this.dragged) {
                    if (CameraEngine.getInstance().isSessionActive()) {
                        CameraEngine.getInstance().closeCamera();
                    } else {
                        CameraEngine.getInstance().openCamera();
                    }
                }
                return false;
            // ACTION_MOVE sets the new position to the start plus the finger travel. For
            // example, a start x of 100 and a raw travel of 40 gives x 140. TOP|LEFT gravity makes
            // x and y offsets from the top-left corner.
            case MotionEvent.ACTION_MOVE:
                int rawPosX = (int) (event.getRawX() - startRawX);
                int rawPosY = (int) (event.getRawY() - startRawY);
                // Travel of more than 3 px on either axis marks a drag. It stays set until the
                // next ACTION_DOWN.
                if (Math.abs(rawPosX) > 3 || Math.abs(rawPosY) > 3) {
                    dragged = true;
                }
                params.x = startX + rawPosX;
                params.y = startY + rawPosY;
                params.gravity = Gravity.TOP | Gravity.LEFT;
                this.service.windowManager.updateViewLayout(view, params);
                return false;
        }
        return false;
    }

    OverlayTouchListener(AppService service, WindowManager.LayoutParams params) {
        this.service = service;
        this.params = params;
    }

    private boolean dragged;

    private float startRawX;

    private float startRawY;

    private int startX;

    private int startY;

    private WindowManager.LayoutParams params;

    private AppService service;
}

/*
 * Receives each bitmap from CameraEngine, whether the gray placeholder or a camera frame.
 */
package com.nornezo.coders;

import android.graphics.Bitmap;

public interface FrameListener {
  void onFrame(Bitmap bitmap);
}

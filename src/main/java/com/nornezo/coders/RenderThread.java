/*
 * HandlerThread whose looper runs CameraEngine's frame loop and camera callbacks; the engine
 * argument is not stored.
 */
package com.nornezo.coders;

import android.os.HandlerThread;

final class RenderThread extends HandlerThread {

  public RenderThread(CameraEngine engine) { super("Cambit.Helper"); }
  @Override
  public final void run() {
    super.run();
  }
}

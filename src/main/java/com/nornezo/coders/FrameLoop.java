/*
 * Runnable posted once a second that re-enters pushFrameLoop, which posts the next one.
 */
package com.nornezo.coders;

final class FrameLoop implements Runnable {

  private CameraEngine engine;
  FrameLoop(CameraEngine engine) {
    super();
    this.engine = engine;
  }

  @Override public final void run() { engine.pushFrameLoop(); }

}

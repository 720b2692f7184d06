package com.nornezo.coders;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

/**
 * Starts a repeating preview request on the reader surface once the session is configured.
 */
final class SessionStateCallback extends CameraCaptureSession.StateCallback {
  private CameraEngine engine;
  SessionStateCallback(CameraEngine engine) {
    super();
    this.engine = engine;
  }
  @Override
  public final void onConfigured(final CameraCaptureSession session) {
    // Stored before the request is built. If the request fails, the camera is closed again, so
    // isSessionActive turns false and the gray placeholder keeps being sent.
    engine.captureSession = session;
    try {
      engine.requestBuilder = engine.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      engine.requestBuilder.addTarget(engine.previewSurface);
      engine.captureSession.setRepeatingRequest(engine.requestBuilder.build(), null, null);
    } catch (Exception ex) {
      engine.closeCamera();
    }
  }
  /**
   * On failure captureSession stays null, and the gray placeholder keeps being sent.
   */
  @Override
  public final void onConfigureFailed(final CameraCaptureSession session) {
  }

}

/*
 * Camera2 device-state callback bound to one CameraEngine. When the device opens, it stores the
 * device in the engine and requests a capture session on the engine's ImageReader surface, with
 * engine.sessionCallback to finish setup. On disconnect or error, it closes the device and clears
 * the engine's reference.
 */
package com.nornezo.coders;

import android.hardware.camera2.CameraDevice;

import java.util.Arrays;

final class DeviceStateCallback extends CameraDevice.StateCallback {

  private CameraEngine engine;
  DeviceStateCallback(CameraEngine engine) {
    super();
    this.engine = engine;
  }
  @Override
  public final void onOpened(final CameraDevice camera) {
    engine.cameraDevice = camera;
    if (engine.cameraDevice != null && !engine.frameSize.isEmpty()) {
      try {
        engine.previewSurface = engine.imageReader.getSurface();
        engine.cameraDevice.createCaptureSession(Arrays.asList(engine.previewSurface), engine.sessionCallback, null);
      } catch (Exception ex) {
      }
    }
  }
  @Override
  public final void onDisconnected(final CameraDevice camera) { camera.close(); engine.cameraDevice = null; }
  @Override
  public final void onError(final CameraDevice camera, final int error) { camera.close(); engine.cameraDevice = null; }

}

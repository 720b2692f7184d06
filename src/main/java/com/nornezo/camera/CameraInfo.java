/*
 * Reads one camera's characteristics from CameraManager to record its facing, its sensor
 * orientation and the sizes it can use. The filter strings are parsed with Resolution.parse. A
 * size is kept only if the camera can output it to a SurfaceHolder, a SurfaceTexture and a
 * MediaCodec alike. getRotation combines the sensor orientation with the display rotation from
 * App. Any exception in the constructor is swallowed, so fields that were not reached stay null or
 * false.
 */
package com.nornezo.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.view.SurfaceHolder;

import com.nornezo.App;
import com.nornezo.video.Resolution;
import com.nornezo.video.ResolutionList;

public final class CameraInfo {
  public String cameraId;
  public boolean isFront, isBack;



  /**
   * Null when the constructor failed before the list was created. Otherwise it holds the accepted
   * sizes in the order of the filter.
   */
  public final ResolutionList getResolutions() { return resolutions; }




  private int sensorOrientation;
  private CameraCharacteristics characteristics;

  public CameraInfo(final String id, CameraManager manager, final String[] filter) {
    cameraId = id;
    try {
      characteristics = manager.getCameraCharacteristics(id);
      if      (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) isFront = true;
      else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) isBack = true;
      sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      final boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
      final StreamConfigurationMap scm = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      holderSizes = new ResolutionList(scm.getOutputSizes(SurfaceHolder.class));
      textureSizes = new ResolutionList(scm.getOutputSizes(SurfaceTexture.class));
      codecSizes = new ResolutionList(scm.getOutputSizes(MediaCodec.class));

      resolutions = new ResolutionList();
      for (int index = 0; index < filter.length; index++) {
        Resolution item = Resolution.parse(filter[index]);
        // Each filter entry must appear in all three output lists. A size the codec cannot take is
        // dropped even when previews could show it.
        if (holderSizes.contains(item) && textureSizes.contains(item) && codecSizes.contains(item)) {
                 // Heights below 1080 are always kept. Taller sizes must also pass isEncoderSupported.
                 if (item.height < 1080) resolutions.add(item);
          else if (bolts.Helpers.isEncoderSupported(item)) resolutions.add(item);
        }
      }

    } catch (Exception ex) {
    }
  }
  private ResolutionList holderSizes, textureSizes, codecSizes, resolutions;
  public final int getRotation() {
    final int rotation = App.getRotationDegrees();
    // For example, a back sensor at 90 on a display at 90 gives (90-90+360)%360 = 0, and a front
    // sensor at 270 gives (90+270)%360 = 0. Adding 360 keeps the back result non-negative: sensor
    // 0 at rotation 270 gives 90, not -270.
    return isFront ? (rotation + sensorOrientation) % 360 : (sensorOrientation - rotation + 360) % 360;
  }
}

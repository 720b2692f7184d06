/*
 * Singleton that drives a low-rate camera preview shown as round bitmaps to a FrameListener.
 * attach starts a RenderThread, a Handler on its looper, the once-a-second FrameLoop and a 640x480
 * YUV ImageReader. openCamera then has ResolutionPicker open the current camera with
 * DeviceStateCallback, which builds a capture session on the reader's surface.
 * SessionStateCallback starts the repeating request, and YuvImageListener turns each frame into a
 * bitmap. Those package-private classes read and write this engine's fields directly. attach must
 * come before openCamera, because onOpened needs imageReader and the callbacks run on handler.
 */
package com.nornezo.coders;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.nornezo.video.Resolution;
import com.nornezo.camera.CameraInfo;
import com.nornezo.camera.ResolutionPicker;

public final class CameraEngine {
  private static CameraEngine instance;
  /**
   * Creates the engine lazily. releaseInstance only drops the reference; it neither detaches nor
   * closes the camera.
   */
  public static CameraEngine getInstance() {
    if (instance == null) instance = new CameraEngine();
    return instance;
  }
  public static void releaseInstance() { instance = null; }
  public static boolean hasInstance()   { return instance != null; }

  private RenderThread renderThread; private Handler handler;
  FrameListener listener;
  private CameraInfo cameraInfo;
  /**
   * Fixes the ImageReader size. The three buffers start at 640*480 = 307200 bytes each, and
   * YuvImageListener enlarges them when a padded Y plane is larger.
   */
  Resolution frameSize = new Resolution(640, 480);
  byte[]
          yBuffer = new byte[frameSize.width * frameSize.height],
          uBuffer = new byte[frameSize.width * frameSize.height],
          vBuffer = new byte[frameSize.width * frameSize.height];



  int frameCount, rotation;
  /**
   * Uptime in milliseconds of the last converted frame, used to throttle conversion to about ten
   * frames a second.
   */
  long lastFrameTime;
  CameraDevice cameraDevice;
  Surface previewSurface;
  CaptureRequest.Builder requestBuilder;
  ImageReader imageReader;


  /**
   * Output is width x width of the source, so a square source is expected. A white disc is filled
   * first, then the image is drawn as a disc inset by width/32. For a width of 240 this leaves a
   * 7.5 px white ring around a disc of radius 112.5.
   */
  public static Bitmap makeCircular(Bitmap source) {
    final int radius = source.getWidth();
    final Bitmap bitmap = Bitmap.createBitmap(radius, radius, source.getConfig());
    final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    final Canvas canvas = new Canvas(bitmap);
    final float circleCenter = radius / 2.0f;
    final Paint borderPaint = new Paint();
    borderPaint.setStyle(Paint.Style.FILL); borderPaint.setColor(Color.WHITE);
    borderPaint.setAntiAlias(true);
    canvas.drawCircle(circleCenter, circleCenter, circleCenter, borderPaint);
    final float borderRadius = circleCenter / 16.0f;
    final Paint paint = new Paint();
    paint.setShader(shader); paint.setAntiAlias(true);
    canvas.drawCircle(circleCenter, circleCenter, circleCenter - borderRadius, paint);
    return bitmap;
  }

  /**
   * Runs once a second on the handler. While no capture session exists, it sends a gray
   * placeholder circle. It also resets frameCount, so that counts frames per second. Listener and
   * handler are read once, as detach may clear them from another thread during a tick.
   */
  final void pushFrameLoop() {
    final FrameListener frameListener = listener; final Handler loopHandler = handler;
    if (!isSessionActive()) {
      if (frameListener != null) {
        Bitmap circle = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        circle.eraseColor(Color.GRAY);
        circle = makeCircular(circle);
        frameListener.onFrame(circle);
      }
    }
    frameCount = 0;
    // Each tick posts the next one, so the loop runs until detach removes pending callbacks and
    // clears handler.
    if (loopHandler != null) loopHandler.postDelayed(new FrameLoop(this), 1000L);
  }

  /**
   * getLooper waits until the thread has prepared its looper. The first pushFrameLoop runs on the
   * caller's thread and later ones on the render thread.
   */
  public final void attach(FrameListener listener) {
    this.listener = listener;
    try {
      renderThread = new RenderThread(this);
      renderThread.start();
      handler = new Handler(renderThread.getLooper());
      pushFrameLoop();

      imageReader = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 3);
      imageReader.setOnImageAvailableListener(imageListener, handler);
    } catch (Exception ex) {
    }
  }
  /**
   * listener is cleared first so that in-flight ticks and frames stop delivering. Quitting the
   * looper ends the RenderThread. The camera is not closed here; closeCamera does that.
   */
  public final void detach() {
    listener = null;
    try {
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        handler = null;
      }
      if (imageReader != null) { imageReader.close(); imageReader = null; }
    } catch (Exception ex) {
    }
  }

  private CameraDevice.StateCallback deviceCallback = new DeviceStateCallback(this);
  CameraCaptureSession captureSession;


  public final void openCamera() {
    // An empty id opens nothing, and cameraInfo and rotation keep their earlier values.
    final String cameraId = ResolutionPicker.getInstance().getCurrentCameraId();
    if (!cameraId.isEmpty()) {
      try {
        cameraInfo = ResolutionPicker.getInstance().openCamera(cameraId, deviceCallback, handler);
      } catch (Exception ex) {
      }

      if (cameraInfo != null) rotation = cameraInfo.getRotation();
    }
  }
  /**
   * Both references are nulled, so isSessionActive turns false and the gray placeholder resumes on
   * the next tick.
   */
  public final void closeCamera() {
    try {
      if (captureSession != null) { captureSession.close(); captureSession = null; }
      if (cameraDevice != null) { cameraDevice.close(); cameraDevice = null; }
    } catch (Exception ex) {
    }
  }


  private ImageReader.OnImageAvailableListener imageListener = new YuvImageListener(this);

  public final boolean isSessionActive() { return captureSession != null; }

  CameraCaptureSession.StateCallback sessionCallback = new SessionStateCallback(this);


  public final void updateRotation() { if (cameraInfo != null) rotation = cameraInfo.getRotation(); }



}

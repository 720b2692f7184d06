/*
 * Singleton that coordinates screen streaming. createCaptureIntent stores the
 * MediaProjectionManager. startProjection uses the returned result to get a MediaProjection,
 * records the wanted resolution and microphone choice, sets IS_STARTING and asks AppService to
 * start streaming. startCapture builds a ScreenRecorder and, once coderReady is set, mirrors the
 * screen into its encoder surface through a virtual display. StreamCallbacks updates connected and
 * calls stopCapture when the stream ends. The package-private fields are shared with
 * ScreenRecorder, StreamStats and those callbacks.
 */
package com.nornezo.coders;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.nornezo.App;
import com.nornezo.app.AppService;
import com.nornezo.video.Resolution;
import com.nornezo.video.ResolutionList;
import com.nornezo.rtmp.RtmpListener;
import com.nornezo.rtmp.Rtmper;

public final class Screener {

  enum MyState {
    IS_IDLE,
    IS_STARTING,
    IS_RECORDING,
  }

  private static Screener instance;

  public static Screener getInstance() {
    if (instance == null) instance = new Screener();
    return instance;
  }

  /**
   * Lists 360p, 480p and 720p unconditionally. 1080p needs bolts.Helpers.isEncoderSupported. 1440p
   * also needs a high-end or mid-end device, and on mid-end it is flagged unstable. On other devices
   * it is left out.
   */
  public static ResolutionList getTargetResolutions() {
    ResolutionList resolutions = new ResolutionList();
    Resolution item = new Resolution(640, 360);
    resolutions.add(item);

    item = new Resolution(640, 480);
    resolutions.add(item);

    item = new Resolution(1280, 720);
    resolutions.add(item);

    item = new Resolution(1920, 1080);
    if (bolts.Helpers.isEncoderSupported(item)) resolutions.add(item);

    item = new Resolution(2560, 1440);
    if (bolts.Helpers.isEncoderSupported(item)) {
      if (App.isHighEndDevice())  {
        resolutions.add(item);
      }
      else if (App.isMidEndDevice())  {
        item.unstable = true; // mark as unstable resolution:
        resolutions.add(item);
      }
    }
    return resolutions;
  }

  public static String getWantedResolution() {
    final String wanted = App.getStringPref("wanted_resol");
    return wanted.isEmpty() ? "1280x720" : wanted;
  }




  public final boolean hasStreamUrl() { return streamUrl != null && !streamUrl.isEmpty(); }


  boolean useAudio;
  Releasable listener;
  volatile int errorCount;
  long sessionStart, lastKeyTime;

  MyState state = MyState.IS_IDLE;

  /**
   * The code here only ever clears this flag; waitForCoder polls it. volatile makes a change from
   * another thread visible to that loop.
   */
  volatile boolean coderReady;

  /**
   * Sleeps about 1 ms per pass for up to 5000 passes. It returns true as soon as coderReady is
   * seen, or false after roughly five seconds or more, since sleeps may run longer. Interrupts are
   * ignored.
   */
  private final boolean waitForCoder() {
    boolean result = false;
    for (int i = 0; i < 5000; i++) {  // approx. 5sec. max
      try { Thread.sleep(1); } catch (Exception ignored) {}
      if (coderReady) {
        result = true;
        break;
      }
    }
    return result;
  }

  long totalBytes, lastTime, frameTimeMs, lastFrameTime;
  int sentCount, dropCount;
  volatile int frameRetries;

  String streamUrl;
  StreamStats stats = new StreamStats(this);
  Rtmper rtmper;



  int resultCode;
  Intent projectionIntent;
  MediaProjectionManager projectionManager;
  private MediaProjectionCallback projectionCallback;
  private VirtualDisplayCallback displayCallback;

  private MediaProjection mediaProjection;

  private VirtualDisplay virtualDisplay;

  private int densityDpi, screenWidth, screenHeight;

 ScreenRecorder encoder;

  Resolution resolution = new Resolution(1280, 720);

  private void updateScreenMetrics() {
    final DisplayMetrics metrics = App.instance.getResources().getDisplayMetrics();
    densityDpi = metrics.densityDpi;
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    screenSize = new Resolution(screenWidth, screenHeight);
  }

  /**
   * Uses the full screen pixel size and density, not resolution, and renders into
   * encoder.encoderSurface. encoder must therefore exist, as startCapture ensures.
   */
  private void createVirtualDisplay() {
    final Surface surface = encoder.encoderSurface;
    virtualDisplay = mediaProjection.createVirtualDisplay("SeScRe",
                                                          screenWidth, screenHeight, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
                                                          displayCallback, null);
  }

  final void releaseVirtualDisplay() {
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
  }


  private void setupMediaProjection() {
    projectionCallback = new MediaProjectionCallback(this);
    displayCallback = new VirtualDisplayCallback(this);
  }


  /**
   * Must run before startProjection, which calls getMediaProjection on the manager stored here.
   */
  public final Intent createCaptureIntent(Context context) {
    projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    return projectionManager.createScreenCaptureIntent();
  }
  public final void setListener(Releasable listener) {
    this.listener = listener;
  }


  /**
   * Returns only true; a failure surfaces as an exception instead. setupMediaProjection runs first
   * so projectionCallback exists before it is registered.
   */
  public final boolean startProjection(int resultCode, Intent intent) {

    this.resultCode = resultCode;
    projectionIntent = intent;
    resolution = Resolution.parse(getWantedResolution());

    useAudio = !App.isMicMuted();
    state = MyState.IS_STARTING;
    setupMediaProjection();

    mediaProjection = projectionManager.getMediaProjection(this.resultCode, projectionIntent);
    mediaProjection.registerCallback(projectionCallback, null);

    // Cleared before streaming starts so that a ready flag from an earlier session cannot satisfy
    // startCapture's wait.
    coderReady = false;
    requestedSize = new Resolution();
    updateScreenMetrics();
    AppService.startStreaming();

    return true;
  }

  /**
   * Returns false when the encoder is not ready within about five seconds; no virtual display is
   * created then.
   */
  public final boolean startCapture() {
    encoder = new ScreenRecorder(this);
    encoder.startRecording();
    if (waitForCoder()) { createVirtualDisplay(); return true; }
    return false;
  }
  /**
   * With a projection, it stops and drops it; otherwise it asks AppService to stop streaming
   * directly. Either way state becomes IS_IDLE.
   */
  public final void stopCapture() {
    state = MyState.IS_IDLE;
    if (mediaProjection != null) { mediaProjection.stop(); mediaProjection = null; }
    else {
      AppService.stopStreaming();
    }
  }

  boolean connected = false;

  RtmpListener rtmpListener = new StreamCallbacks(this);

  Resolution screenSize = new Resolution(), requestedSize = new Resolution();

  /**
   * Acts only while a display and an encoder exist. It re-reads the screen metrics and rebuilds
   * the display only when screenSize differs from requestedSize. For example, turning a 1080x2400
   * screen to 2400x1080 first waits for the encoder and then recreates the display at the new
   * size.
   */
  public final void refreshCapture() {
    if (virtualDisplay != null && encoder != null) {
      coderReady = false;
      updateScreenMetrics();
      if (!screenSize.equals(requestedSize)) {
        waitForCoder();
        releaseVirtualDisplay();
        createVirtualDisplay();
      }
    }
  }

  /**
   * 0 while no Rtmper exists.
   */
  public final int getBufferedCount() { return rtmper == null ?  0 : rtmper.getBufferedCount(); }



  public final boolean isIdle()     { return state == MyState.IS_IDLE; }
  public final boolean isStarting() { return state == MyState.IS_STARTING; }
  public final boolean isConnected() { return connected; }

  public final StreamStats getStats() { return stats; }

}

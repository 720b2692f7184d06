/*
 * Checks the floating camera bubble that AppService shows while streaming with the camera switch
 * on: its placement, taps that close and reopen the camera session, drags that move it, rotation
 * of the frame, and teardown on stop. Before each test two fake cameras are registered on
 * ShadowCameraManager. Two custom shadows make capture sessions call back on the current looper
 * and make ImageReader hand out a frame the test builds. The remaining tests check CameraInfo's
 * size filter and rotation, and the turning of a YUV frame into a round bitmap.
 */
package com.nornezo.coders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.res.Configuration;
import android.graphics.*;
import android.hardware.camera2.*;
import android.media.*;
import android.os.*;
import android.util.Size;
import android.view.*;
import android.widget.ImageView;

import com.nornezo.*;
import com.nornezo.app.AppService;
import com.nornezo.camera.CameraInfo;
import com.nornezo.video.Resolution;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The camera bubble's jobs; the device's cameras are supplied through ShadowCameraManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraBubbleTest.FrameReader.class, CameraBubbleTest.Device.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraBubbleTest {
    private App app;

    @Before
    public void start() {
        app = TestHost.boot();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 faces back with sensor orientation 90, and camera 1 faces front with 270. Both
        // offer 320x240, 640x480 and 1280x720 and have no flash.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(320, 240)).addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
        return c;
    }

    // Builds and creates the service on the first call, then delivers the intent as a start
    // command. Later calls pass the same controller, so the same service gets the next command.
    // The start id is 1 each time.
    private ServiceController<AppService> command(ServiceController<AppService> service, Intent intent) {
        if (service == null) service = Robolectric.buildService(AppService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        return service;
    }

    // Waits for the camera session to reach the wanted state rather than asserting it at once
    // after a touch.
    private static void awaitCamera(boolean open) throws InterruptedException {
        TestHost.await(() -> CameraEngine.getInstance().isSessionActive() == open);
    }

    // Sends one touch event at the given x, with y fixed at 100 and both down time and event time
    // at 0.
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    @Test
    public void bubbleShowsTheFrontCameraFollowsTapsDragsRotationAndStops() throws Exception {
        App.setCameraActive(true);
        AppService.startStreaming();
        Intent startIntent = shadowOf(app).getNextStartedService();
        ServiceController<AppService> service = command(null, startIntent);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ImageView bubble = null;
        // The bubble is found as the ImageView among the window manager's added views; if there
        // are several, the last one is kept.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v instanceof ImageView) bubble = (ImageView) v;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(App.spToPx(96), params.width);
        // The bubble is 96 sp wide and starts 22 px from the left edge.
        assertEquals(22, params.x);

        // The grey placeholder comes once a second until the camera's session runs.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ImageView shown = bubble;
        TestHost.await(() -> shown.getDrawable() != null);
        awaitCamera(true);
        // With the display at rotation 0, the frame rotation equals the front camera's sensor
        // orientation of 270, so the bubble shows the front camera.
        assertEquals(270, CameraEngine.getInstance().rotation);

        // A down and an up at the same x make a tap. The first tap closes the session and the
        // second opens it again.
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        touch(bubble, MotionEvent.ACTION_UP, 100);
        awaitCamera(false);
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        touch(bubble, MotionEvent.ACTION_UP, 100);
        awaitCamera(true);
        // A 40 px drag moves the bubble from x 22 to 62 and, unlike a tap, leaves the session
        // open.
        touch(bubble, MotionEvent.ACTION_DOWN, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 140);
        touch(bubble, MotionEvent.ACTION_UP, 140);
        assertEquals(62, params.x);
        assertTrue(CameraEngine.getInstance().isSessionActive());

        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        service.get().onConfigurationChanged(new Configuration());
        // The expected 0 equals (270 + 90) mod 360, the front sensor's orientation plus the
        // display's new 90 degrees. onConfigurationChanged is called by hand so that the service
        // picks up the rotation.
        assertEquals(0, CameraEngine.getInstance().rotation);

        // The engine is kept in a local because stopping clears the shared instance.
        CameraEngine engine = CameraEngine.getInstance();
        AppService.stopStreaming();
        Intent stopIntent = shadowOf(app).getNextStartedService();
        command(service, stopIntent);
        // Stopping drops the engine and removes the bubble from the window manager.
        assertFalse(CameraEngine.hasInstance());
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(bubble));
        // A tick already running on the render thread as the stop detached the engine ends quietly.
        engine.pushFrameLoop();
        // A second stop command, with nothing running, leaves things as they are.
        command(service, stopIntent);
        assertFalse(CameraEngine.hasInstance());
    }

    @Test
    public void switchOffStartsNoCamera() {
        // App.setCameraActive is not called here, so streaming starts with the camera switch off
        // and no engine is made.
        AppService.startStreaming();
        command(null, shadowOf(app).getNextStartedService());
        assertFalse(CameraEngine.hasInstance());
    }

    @Test
    public void cameraInfoFiltersSizesAndTurnsFrontAndBackCameras() {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // 800x600 is not among the camera's sizes and is dropped. The two kept sizes stay in the
        // requested order, so 1280x720 is second.
        CameraInfo back = new CameraInfo("0", manager, new String[]{"320x240", "800x600", "1280x720"});
        assertEquals(2, back.getResolutions().size());
        assertEquals(new Resolution(1280, 720), back.getResolutions().get(1));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // With the display at 270, both expected rotations are 180. That is (90 - 270 + 360) mod
        // 360 for the back camera and (270 + 270) mod 360 for the front camera.
        assertEquals(180, back.getRotation());
        assertEquals(180, new CameraInfo("1", manager, new String[0]).getRotation());
    }

    /** A camera device that, as a real one does, calls back on the current looper when given no handler. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // A null handler is replaced with one on the calling thread's looper before the stock
            // shadow runs.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The camera's YUV frame, as ImageReader hands it on. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        /**
         * The field is static, so it is shared across tests. Whatever a test stores here is what
         * every acquireLatestImage call returns.
         */
        static Image frame;

        @Implementation
        protected Image acquireLatestImage() {
            return frame;
        }
    }

    /** Rows padded to 704 bytes, as many cameras deliver them; the padding is 0. */
    private static Image.Plane plane(byte value, int rows, int pixelStride) {
        // Each 704-byte row holds the value in its first 640 bytes and 0 in the rest. A conversion
        // that walked rows by width instead of by the 704 row stride would read the padding.
        ByteBuffer buffer = ByteBuffer.allocate(704 * rows);
        for (int i = 0; i < 704 * rows; i++) buffer.put(i, i % 704 < 640 ? value : 0);
        return new Image.Plane() {
            public int getRowStride() { return 704; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void yuvFrameBecomesARoundSquareBitmap() {
        // Y is 76 over 480 rows at pixel stride 1. U (85) and V (255) cover 240 rows at pixel
        // stride 2, half the size each way. These values are what the centre check expects to come
        // out red.
        Image.Plane[] planes = {plane((byte) 76, 480, 1), plane((byte) 85, 240, 2), plane((byte) 255, 240, 2)};
        FrameReader.frame = new Image() {
            public int getFormat() { return 35; }
            public int getWidth() { return 640; }
            public int getHeight() { return 480; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        CameraEngine engine = CameraEngine.getInstance();
        Bitmap[] out = new Bitmap[1];
        engine.listener = bitmap -> out[0] = bitmap;
        // lastFrameTime is set 100 ms back so that this first frame is not dropped by the rate
        // limit.
        engine.lastFrameTime = SystemClock.uptimeMillis() - 100;
        // The reader is only the argument that onImageAvailable needs. The shadow's
        // acquireLatestImage returns the frame built above.
        new YuvImageListener(engine).onImageAvailable(ImageReader.newInstance(640, 480, 35, 3));
        assertNotNull(out[0]);
        // The 640x480 frame comes out as a 240 by 240 square.
        assertEquals(240, out[0].getWidth());
        assertEquals(240, out[0].getHeight());
        int centre = out[0].getPixel(120, 120);
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
        // The inner square from 50 to 189 matches the centre, the corner is fully transparent, and
        // the pixel at (120, 1) near the top edge is white.
        for (int x = 50; x < 190; x++) for (int y = 50; y < 190; y++) assertEquals(centre, out[0].getPixel(x, y));
        assertEquals(0, Color.alpha(out[0].getPixel(0, 0)));
        assertEquals(Color.WHITE, out[0].getPixel(120, 1));

        // A second frame within 99 ms is dropped.
        out[0] = null;
        new YuvImageListener(engine).onImageAvailable(ImageReader.newInstance(640, 480, 35, 3));
        assertNull(out[0]);
    }
}

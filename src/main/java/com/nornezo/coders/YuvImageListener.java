/*
 * Turns camera frames from CameraEngine's ImageReader into small round previews. Frames arriving
 * within 99 ms of the last converted one are dropped. The rest are copied into the engine's
 * reusable plane buffers, converted to ARGB by sampling every second pixel of a centered square,
 * rotated by engine.rotation, made circular and handed to the listener. Any exception drops the
 * frame silently.
 */
package com.nornezo.coders;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import java.nio.ByteBuffer;

final class YuvImageListener implements ImageReader.OnImageAvailableListener {
  private CameraEngine engine;
  YuvImageListener(CameraEngine engine) {
    super();
    this.engine = engine;
  }
  @Override
  public final void onImageAvailable(final ImageReader reader) {
    try {
      final Image image = reader.acquireLatestImage();
      if (image != null) {
        // Closing a skipped frame frees one of the reader's three image slots, which
        // acquireLatestImage needs in order to keep delivering.
        if (SystemClock.uptimeMillis() - engine.lastFrameTime < 99) image.close();
        else {

          engine.lastFrameTime = SystemClock.uptimeMillis();
          engine.frameCount++;

          Bitmap bitmap = null;
          {
            final int  yRowStride, rowStride, pixelStride, w, h;
            w = image.getWidth(); h = image.getHeight();
            yRowStride = image.getPlanes()[0].getRowStride();
            rowStride = image.getPlanes()[1].getRowStride();
            pixelStride = image.getPlanes()[1].getPixelStride();

            ByteBuffer y = image.getPlanes()[0].getBuffer();
            ByteBuffer u = image.getPlanes()[1].getBuffer();
            ByteBuffer v = image.getPlanes()[2].getBuffer();
            final int ylen = y.remaining(), ulen = u.remaining(), vlen = v.remaining();

            // Chroma planes are never longer than the luma plane, so sizing all three buffers to
            // ylen is enough.
            if (engine.yBuffer.length < ylen) {
              engine.yBuffer = new byte[ylen]; engine.uBuffer = new byte[ylen]; engine.vBuffer = new byte[ylen];
            }
            y.get(engine.yBuffer, 0, ylen); u.get(engine.uBuffer, 0, ulen); v.get(engine.vBuffer, 0, vlen);
            // The image is sampled at every second pixel, so a side of h/2 covers h rows. For
            // 640x480 the side is 240 and diff is 80, so columns 80 to 558 give 240 samples per
            // row and 57600 pixels in all.
            final int cropSide = h / 2, diff = (w - h) / 2;  // center crop
            int[] pixels = new int[cropSide * cropSide];

            for (int j = 0, 	yPos, uvPos, row = 0, r, g, b, i, p = 0; j < h; j += 2, row++) {
              for (i = diff; i < (w - diff); i += 2, p++) {
                // Rows may be padded, so each plane steps by its own row stride.
                yPos = j * yRowStride + i;
                // The chroma planes are half size in both directions. The column is scaled by
                // pixelStride to step over interleaved bytes.
                uvPos = j / 2 * rowStride + i / 2 * pixelStride;
                final int
                        y0 = engine.yBuffer[yPos]  & 0xFF,  u0 = (engine.uBuffer[uvPos] & 0xFF) - 128,  v0 = (engine.vBuffer[uvPos] & 0xFF) - 128;
                // Converts YUV to RGB around a chroma midpoint of 128. For example, y0 = 128 with
                // u0 = v0 = 0 gives gray 128, and y0 = 200 with v0 = 100 gives r = 337, which is
                // clamped to 255 below.
                r = (int) (y0 + 1.370705 * v0);
                g = (int) (y0 - 0.698001 * v0 - 0.337633 * u0);
                b = (int) (y0 + 1.732446 * u0);
                if      (r < 0) r = 0;  else if (r > 255) r = 255;
                if      (g < 0) g = 0;  else if (g > 255) g = 255;
                if      (b < 0) b = 0;  else if (b > 255) b = 255;
                pixels[row * cropSide + p] = 0xff000000 | (r << 16) | (g << 8) | b ;
              }
              p = 0;
            }
            bitmap = Bitmap.createBitmap(pixels, cropSide, cropSide, Bitmap.Config.ARGB_8888);
          }

          // The planes are already copied into the engine buffers, so the image can be released
          // before the bitmap work.
          image.close();

          if (bitmap != null) {
            final int side = bitmap.getWidth();
            final Matrix matrix = new Matrix();
            // Turning a square by a multiple of 90 keeps its side. createBitmap with the matrix
            // shifts the result back into view.
            matrix.postRotate(engine.rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, side, side, matrix, true);
            bitmap = CameraEngine.makeCircular(bitmap);
            // Read from the engine at delivery time, so frames after detach are dropped.
            if (engine.listener != null) engine.listener.onFrame(bitmap);
          }
        }
      }
    }
    catch (Exception ex) {
    }
  }

}

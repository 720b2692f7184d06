package bolts;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.nornezo.video.Resolution;

import java.util.Locale;

/**
 * The app's small helpers: view fade-in, network check, progress dialog, encoder support and the
 * notification's stats formatting.
 */
public final class Helpers {
    private static ProgressDialog progress;

    /** Shows the view, fading it in over the given milliseconds. */
    public static void fadeIn(View view, int ms) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(ms);
    }

    /** Whether the device is online. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Shows a progress dialog with the message; hideProgress() dismisses it. */
    public static void showProgress(Context context, String message) {
        hideProgress();
        progress = ProgressDialog.show(context, null, message, true);
    }

    public static void hideProgress() {
        if (progress != null) {
            if (progress.isShowing()) progress.dismiss();
            progress = null;
        }
    }

    /** Whether one of the device's AVC encoders takes frames of that size. */
    public static boolean isEncoderSupported(Resolution resolution) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.isSizeSupported(resolution.width, resolution.height)) return true;
                }
            }
        }
        return false;
    }

    /** Bits per second as "1.5 Mbps". */
    public static String formatBitrate(long bitrate) {
        return String.format(Locale.US, "%.1f Mbps", bitrate / 1000000.0);
    }

    public static String formatFps(int fps) {
        return fps + " fps";
    }

    /** Milliseconds as "0:01:05". */
    public static String formatDuration(long duration) {
        long s = duration / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}

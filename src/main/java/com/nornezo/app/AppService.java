/*
 * Runs the streaming session as a started, unbound service driven by two intent actions.
 * startStreaming and stopStreaming send those actions, and onStartCommand branches on them. On
 * start, the service goes to the foreground, shows a bubble overlay and a top hint banner, hooks
 * stats updates into Screener, and, when the camera is active, adds a draggable preview window and
 * opens the camera. On stop, it removes the overlays, closes and releases the camera, and ends the
 * service. The static notifying flag is shared between this lifecycle and updateNotification, so
 * refreshes are posted only between a start and a stop.
 */
package com.nornezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.camera.ResolutionPicker;
import com.nornezo.coders.CameraEngine;
import com.nornezo.coders.FrameListener;
import com.nornezo.coders.Screener;
import com.nornezo.billing.YouTubeSession;
import com.nornezo.widgets.BubbleOverlay;
import com.nornezo.widgets.ErrorCallback;
import com.nornezo.widgets.NoticeOverlay;

import nornezo.live.screen.stream.foryoutube.R;

public class AppService extends Service {

    /**
     * This callback is handed to BubbleOverlay.show, and previewListener is attached to
     * CameraEngine only when the camera path runs.
     */
    private ErrorCallback widgetCallback = new EncoderErrorCallback(this);
    private FrameListener previewListener = new PreviewFrameListener(this);
    static int notificationId = 2444;
    /**
     * notifying is set true only at the end of the start branch and cleared first in the stop
     * branch; updateNotification posts nothing while it is false.
     */
    static boolean notifying = false;
    /**
     * These action strings are the only values onStartCommand acts on. An intent with any other
     * action falls through both branches and just returns START_STICKY.
     */
    private static String startAction = "nornezo.hdlivescreenstream.begin.service";
    private static String stopAction = "nornezo.hdlivescreenstream.cease.service";


    /**
     * Builds a custom RemoteViews notification with two buttons. The stop button opens
     * MainActivity with the extra action=stop_stream, and the chat button opens ChatActivity with
     * action=view_chat. Both pending intents use FLAG_UPDATE_CURRENT, so rebuilding the
     * notification replaces their extras.
     */
    final Notification buildNotification(String title, String body) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("action", "stop_stream");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        chatIntent.putExtra("action", "view_chat");
        PendingIntent chatPendingIntent = PendingIntent.getActivity(this, 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notice_layout);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, body);
        remoteViews.setOnClickPendingIntent(R.id.notice_stop, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.notice_chat, chatPendingIntent);
        // When YouTubeSession has an RTMP configuration, the chat button is hidden.
        if(YouTubeSession.getInstance().hasRtmpConfig())
            remoteViews.setViewVisibility(R.id.notice_chat, View.GONE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setTicker("1111111")
                .setContentTitle("222222222")
                .setContent(remoteViews)
                .setSmallIcon(R.drawable.notification_bar_48);

        return builder.build();

    }

    // Refreshes the foreground notification while streaming is active
    void updateNotification(String title, String body) {
        if(notifying)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, buildNotification(title, body));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The system passes a null intent when it restarts a sticky service, so nothing is started
        // or stopped in that case.
        if(intent == null)
            return START_STICKY;

        if(intent.getAction().equals(AppService.startAction)) {

            // startForeground runs before any overlay or camera work, so the service is foreground
            // while the rest of the start path runs.
            startForeground(notificationId, buildNotification("Starting", ""));

            BubbleOverlay.show(this, widgetCallback, 10,96);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            TextView upsign = new TextView(this);
            upsign.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
            upsign.setTextColor(0xffffaa00);
            upsign.setTypeface(upsign.getTypeface(), Typeface.BOLD);
            upsign.setText("\u2191");
            upsign.setLayoutParams(lparams);
            layout.addView(upsign);
            TextView hint = new TextView(this);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            hint.setTextColor(0xffffaa00);
            hint.setTypeface(upsign.getTypeface(), Typeface.BOLD);
            hint.setText("Pull the bar to stop.");
            hint.setLayoutParams(lparams);

            layout.addView(hint);
            // The hint banner spans the full width at the top and uses FLAG_NOT_FOCUSABLE, so key
            // input still reaches the apps underneath it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.x = 0;
            params.y = 0;
            NoticeOverlay.show(this, layout, params, 9);

            Screener.getInstance().setListener(new StatsUpdater(this));


            // The camera preview path runs only when the camera is active. The resolution list is
            // set before attach and openCamera.
            if(App.isCameraActive()) {
                addOverlay();
                CameraEngine.getInstance();
                ResolutionPicker.setResolutions(new String[] {
                        "320x240", "640x480"
                });
                CameraEngine.getInstance().attach(previewListener);
                CameraEngine.getInstance().openCamera();
            }
            notifying = true;
        }
        else if(intent.getAction().equals(AppService.stopAction)) {
            notifying = false;
            BubbleOverlay.hide();
            NoticeOverlay.hide();
            Screener.getInstance().setListener(null);
            if(CameraEngine.hasInstance()) {
                CameraEngine.getInstance().closeCamera();
                CameraEngine.getInstance().detach();
                CameraEngine.releaseInstance();
                // The preview window is removed inside the CameraEngine branch, and overlayView is
                // set to null so it cannot be removed twice.
                if (overlayView != null) {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    windowManager.removeView(overlayView);
                    overlayView = null;
                }
            }
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }
    /**
     * Both helpers send their command through startService, so onStartCommand handles start and
     * stop alike.
     */
    public static void startStreaming() {
        Intent intent = new Intent(App.instance, AppService.class);
        intent.setAction(AppService.startAction);
        App.instance.startService(intent);
    }
    public static void stopStreaming() {
        Intent intent = new Intent(App.instance, AppService.class);
        intent.setAction(AppService.stopAction);
        App.instance.startService(intent);
    }

    Handler handler;
    WindowManager windowManager;
    ImageView overlayView;

    private void addOverlay() {
        // The preview is a square 96sp wide, converted to pixels.
        int size = App.spToPx(96);
        overlayView = new ImageView(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display dpy = windowManager.getDefaultDisplay();
        Point p = new Point();
        dpy.getSize(p);
        int overlayType;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size, size,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 22;
        // With TOP|LEFT gravity this places the window 22px from the left and 22px above the
        // display height; for example, a display height of 1920 gives y = 1898.
        params.y = p.y - 22;

        try {
            // The touch listener receives the same params object that is passed to addView below,
            // so it can change the window's position.
            overlayView.setOnTouchListener(new OverlayTouchListener(this, params));
        } catch (Exception ex) {
        }
        windowManager.addView(overlayView, params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the screen capture is refreshed and the camera rotation is
        // updated, but the camera only when an engine instance exists.
        Screener.getInstance().refreshCapture();
        if(CameraEngine.hasInstance())
            CameraEngine.getInstance().updateRotation();

    }
    @Override
    public void onCreate() {
        super.onCreate();
        // This handler is bound to the main looper, so anything posted to it runs on the UI thread
        // even when posted from another thread.
        handler = new Handler(Looper.getMainLooper());
    }


}

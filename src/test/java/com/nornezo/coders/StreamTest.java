/*
 * Runs the whole go-live path in Robolectric. MainActivity and GoliveActivity grant a screen
 * capture, AppService starts, and Screener encodes and publishes over RTMP to an ingest server
 * reached at 127.0.0.1. Shadows replace the system capture with a projection that makes no display
 * and relays stop to the app's callback. addEncoders registers fake AVC and AAC encoders fed from
 * the ingest's sample data. Each test boots a fresh host with no codecs, and @After stops any
 * recording still running and closes the ingest.
 */
package com.nornezo.coders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.display.*;
import android.media.*;
import android.media.projection.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.nornezo.*;
import com.nornezo.app.*;
import com.nornezo.billing.YouTubeSession;
import com.nornezo.rtmp.Ingest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import nornezo.live.screen.stream.foryoutube.R;

/**
 * Going live and stopping, with the device's screen capture and encoders supplied through
 * Robolectric, publishing to the real nginx-rtmp ingest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamTest.Projection.class, StreamTest.ProjectionManager.class})
public class StreamTest {
    private Ingest ingest;
    private App app;
    private ServiceController<AppService> service;

    /** The system's screen capture: a granted request gives a projection that stops on request. */
    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Hands back a projection with no system connection, whatever the result code. The
            // Projection shadow's empty constructor lets it be built.
            return new MediaProjection(App.instance, null);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        /**
         * Holds the callback registered last. stop() relays to it, so the app sees the capture end
         * as if the system had stopped it.
         */
        private MediaProjection.Callback callback;

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback cb, Handler handler) {
            // No virtual display is made, so nothing is drawn into the encoder's surface; the test
            // feeds the video encoder by hand instead.
            return null;
        }

        @Implementation
        protected void stop() {
            callback.onStop();
        }
    }

    @Before
    public void start() {
        app = TestHost.boot();
        // Codecs are cleared so that each test registers only the encoders it needs.
        ShadowMediaCodec.clearCodecs();
    }

    @After
    public void stop() throws Exception {
        // Stops any recording a failed test may have left, then closes the ingest unless the test
        // already closed it and set the field to null.
        if (Screener.getInstance().encoder != null) Screener.getInstance().encoder.stopRecording();
        if (ingest != null) ingest.close();
    }

    /**
     * Encoders that hand on what they are given, with the stream's codec config in their format,
     * and a microphone that gives silence at its real pace.
     */
    private void addEncoders() {
        // The ingest is captured in a local so that the codec callbacks keep its data even after a
        // test clears the field.
        Ingest media = ingest;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sleeps size * 1000 / 88200 ms, a pace of 88200 bytes a second, so a 4410-byte
                // read waits 50 ms. An interrupt ends the read with 0 bytes.
                try { Thread.sleep(size * 1000L / 88200); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        // The AVC encoder copies each input to its output. It puts the ingest's SPS and PPS into
        // the output format as csd-0 and csd-1.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(media.sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(media.pps));
            }
        }));
        // The counter lives in an array so the anonymous codec can advance it. Each audio output
        // is the next AAC frame from the ingest, wrapping round through the modulo.
        int[] next = {0};
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { out.put(media.aac.get(next[0]++ % media.aac.size())); }
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(media.asc));
            }
        }));
    }

    /** The live button, the granted capture request, the service's start and the bubble's countdown. */
    private void goLive(String url, String key) {
        YouTubeSession.setRtmpUrlAndKey(url, key);
        ActivityController<MainActivity> main = TestHost.launch();
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        golive.findViewById(R.id.golive_button).performClick();
        // The capture request the button started is answered as granted, and the Go Live screen
        // then finishes.
        shadowOf(golive).receiveResult(shadowOf(golive).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(golive.isFinishing());
        // Pausing and resuming the main screen makes it finish once the start is under way.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        assertTrue(Screener.getInstance().isStarting());

        // The service is built from the intent the app started and given one start command, after
        // which the notification shows Starting. Idling 10 s runs the bubble's countdown on the
        // main looper.
        Intent startIntent = serviceIntent();
        service = Robolectric.buildService(AppService.class, startIntent).create();
        service.withIntent(startIntent).startCommand(0, 1);
        assertEquals("Starting", text(notification(), R.id.title));
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
    }

    /** The next intent for AppService (the billing service's binding comes first). */
    private Intent serviceIntent() {
        Intent intent;
        // Intents with no component are skipped until one names a component.
        do intent = shadowOf(app).getNextStartedService(); while (intent.getComponent() == null);
        return intent;
    }

    private String text(Notification notification, int id) {
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    private Notification notification() {
        // The app's notification is looked up by id 2444 and is null until one is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2444);
    }

    @Test(timeout = 120000)
    public void goLiveStreamsScreenAndMicrophoneShowsStatsAndStops() throws Exception {
        ingest = Ingest.start();
        addEncoders();
        // A nanoTime suffix gives each run a fresh stream name on the ingest.
        String key = "live" + System.nanoTime();
        goLive("rtmp://127.0.0.1:1935/live", key);
        Screener screener = Screener.getInstance();
        assertEquals(Screener.MyState.IS_RECORDING, screener.state);
        assertEquals("rtmp://127.0.0.1:1935/live/" + key, screener.streamUrl);
        TestHost.await(() -> screener.isConnected());

        MediaCodec video = screener.encoder.video;
        // Presentation times start at the current time in microseconds and step by 100000 us (100
        // ms) per access unit. Each au holds an offset, a length and a keyframe flag of 1 or 0,
        // all into ingest.video.
        long pts = System.nanoTime() / 1000;
        for (int[] au : ingest.aus) {
            int index = video.dequeueInputBuffer(1000000);
            video.getInputBuffer(index).put(ingest.video, au[0], au[1]);
            video.queueInputBuffer(index, 0, au[1], pts += 100000, au[2] == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        // Waits until the RTMP sender has sent one frame per access unit fed.
        TestHost.await(() -> screener.rtmper.getSentFrames() == ingest.aus.size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestHost.await(() -> notification() != null && text(notification(), R.id.title).startsWith("1280x720 "));
        // After the 1 s idle, the notification shows the stream's size in its title and its stats
        // in its text.
        assertTrue(text(notification(), R.id.text).startsWith("20/20  0:00:01"));
        assertEquals("Now streaming", ((TextView) TestHost.launch().get().findViewById(R.id.main_title)).getText().toString());

        // The notification's stop button.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("action", "stop_stream")).setup();
        // Starting MainActivity with the stop_stream action stops the stream during setup: the
        // screener goes idle and drops its encoder.
        assertTrue(screener.isIdle());
        assertNull(screener.encoder);
        // The stop's service intent is delivered with start id 2, after which the service no
        // longer shows a foreground notification.
        service.withIntent(serviceIntent()).startCommand(0, 2);
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        // probe checks the published stream against the pattern: an H.264 video stream of 320x240
        // followed by an AAC stream.
        ingest.probe(key, "(?s).*codec_name=h264\n.*width=320\nheight=240\n.*codec_name=aac\n.*");
    }

    @Test(timeout = 60000)
    public void serverThatClosesTheStreamEndsIt() throws Exception {
        ingest = Ingest.start();
        addEncoders();
        goLive("rtmp://127.0.0.1:1935/live", "closed" + System.nanoTime());
        TestHost.await(() -> Screener.getInstance().isConnected());
        // Closing the ingest mid-stream must bring the screener back to idle with no encoder. The
        // field is nulled so that @After does not close it twice.
        ingest.close();
        ingest = null;
        TestHost.await(() -> Screener.getInstance().isIdle() && Screener.getInstance().encoder == null);
    }

    @Test(timeout = 60000)
    public void encoderThatCannotStartIsReported() {
        // The only AVC encoder throws when configured, and no ingest is started for this test.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1, 1, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { }
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                throw new IllegalStateException("no encoder for this size");
            }
        }));
        goLive("rtmp://127.0.0.1:1935/live", "none");
        // The encoder failure shows up as the notification's text.
        assertEquals("Cannot start the encoder", text(notification(), R.id.text));
    }

    @Test
    public void muteIsPremiumOnlyAndMutedStreamsHaveNoAudio() {
        // When not premium, muting is turned back off, the switch is disabled and the premium
        // layout is hidden.
        App.setMicMuted(true);
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        assertFalse(golive.findViewById(R.id.golive_mute_switch).isEnabled());
        assertEquals(View.GONE, golive.findViewById(R.id.golive_premium_layout).getVisibility());
        assertFalse(App.isMicMuted());

        // As premium, the switch is enabled. Clicking it mutes, and going live then starts the
        // screener without audio.
        App.premium = true;
        App.setMicMuted(false);
        golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        Switch mute = (Switch) golive.findViewById(R.id.golive_mute_switch);
        assertTrue(mute.isEnabled());
        mute.performClick();
        golive.findViewById(R.id.golive_button).performClick();
        shadowOf(golive).receiveResult(shadowOf(golive).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertFalse(Screener.getInstance().useAudio);
    }
}

/*
 * Runs one streaming session for the screen capture. startRecording sets up an H.264 encoder fed
 * by a surface, an optional AAC encoder fed from the microphone and a new Rtmper connection, then
 * starts a video drain thread and, with audio, an audio thread. Both threads copy encoder output
 * into byte arrays and hand them to the screener's rtmper, timed against startUs, while the video
 * thread also refreshes the stats. stopRecording clears the running flag, waits for the threads
 * and releases everything; it is also the cleanup path when starting fails.
 */
package com.nornezo.coders;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.nornezo.billing.YouTubeSession;
import com.nornezo.rtmp.RtmpListener;
import com.nornezo.rtmp.Rtmper;

import java.nio.ByteBuffer;

/**
 * Encodes the screen (H.264, fed through encoderSurface) and the microphone (AAC) and hands the
 * frames to the Rtmper that publishes them.
 */
final class ScreenRecorder {
    /**
     * 44.1 kHz is used for both the AAC format and the AudioRecord, so the encoder's input matches
     * what the microphone delivers.
     */
    private static final int SAMPLE_RATE = 44100;

    Surface encoderSurface;
    MediaCodec video, audio;
    private AudioRecord microphone;
    private Thread videoThread, audioThread;
    /**
     * Volatile because both worker threads poll it while stopRecording clears it from another
     * thread.
     */
    private volatile boolean running;
    /** Frame times count from here; the screen's frames and the microphone's share this clock. */
    private long startUs;
    private final Screener screener;

    ScreenRecorder(Screener screener) {
        this.screener = screener;
    }

    /** Starts the encoders and the connection; coderReady tells that the surface is ready. */
    final void startRecording() {
        Screener s = screener;
        s.streamUrl = YouTubeSession.getInstance().getPublishUrl();
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", s.resolution.width, s.resolution.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Bitrate is 3 bits per pixel per second; e.g. 1280x720 gives 921600 * 3 = 2,764,800
            // bps, about 2.8 Mbps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, s.resolution.width * s.resolution.height * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // Asks for a key frame every 2 seconds; after a drop Rtmper waits for the next key
            // frame before sending video again.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            video = MediaCodec.createEncoderByType("video/avc");
            video.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The surface must be created after configure and before start; the capture draws into
            // it, so no video input buffers are queued by hand.
            encoderSurface = video.createInputSurface();
            if (s.useAudio) {
                MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
                aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                aac.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audio = MediaCodec.createEncoderByType("audio/mp4a-latm");
                audio.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // At least 4096 bytes, and the AudioRecord gets twice that, so the 2048-byte reads
                // in recordAudio fit with room to spare.
                int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 4096);
                microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            }
            // Up to 90 media frames may wait in Rtmper's queue; its callbacks are wrapped to reach
            // the main thread.
            s.rtmper = new Rtmper(onMainThread(s.rtmpListener), 90);
            // connect returns at once; frames offered before the server accepts the publish wait
            // in the queue.
            s.rtmper.connect(s.streamUrl);
            video.start();
            // The stats clock uses elapsedRealtime, while media timestamps use startUs from
            // System.nanoTime.
            s.sessionStart = s.lastTime = SystemClock.elapsedRealtime();
            // Audio input is stamped with System.nanoTime()/1000 too, so timeMs subtracts like
            // from like.
            startUs = System.nanoTime() / 1000;
            s.totalBytes = 0;
            s.sentCount = 0;
            // Must be true before the threads start, or their loops would exit at once.
            running = true;
            videoThread = new Thread(this::drainVideo, "ScreenRecorder.video");
            videoThread.start();
            // Non-null only when useAudio was set and the audio setup above succeeded.
            if (audio != null) {
                audio.start();
                microphone.startRecording();
                audioThread = new Thread(this::recordAudio, "ScreenRecorder.audio");
                audioThread.start();
            }
            s.state = Screener.MyState.IS_RECORDING;
            // Reached only when everything above started; any exception skips it.
            s.coderReady = true;
        } catch (Exception ex) {
            // Counts one error and tears down whatever was created so far; stopRecording skips the
            // null parts.
            s.errorCount++;
            stopRecording();
        }
    }

    /** The connection's ends reach the capture on the main thread, as its start does. */
    private static RtmpListener onMainThread(RtmpListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        return new RtmpListener() {
            @Override public void onStreamConnected() { main.post(listener::onStreamConnected); }
            @Override public void onStreamDisconnected() { main.post(listener::onStreamDisconnected); }
            @Override public void onStreamClosed() { main.post(listener::onStreamClosed); }
            @Override public void onStreamFailed() { main.post(listener::onStreamFailed); }
        };
    }

    /**
     * Milliseconds since startUs, clamped at 0; e.g. a presentation time 2,500,000 µs after
     * startUs gives 2500.
     */
    private long timeMs(MediaCodec.BufferInfo info) {
        return Math.max(0, (info.presentationTimeUs - startUs) / 1000);
    }

    private void drainVideo() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            // Waits at most 10 ms, so the running flag and the stats are checked often even when
            // no frame comes.
            int index = video.dequeueOutputBuffer(info, 10000);
            // csd-0 and csd-1 hold SPS and PPS; they become the AVC sequence header queued ahead
            // of the frames.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = video.getOutputFormat();
                screener.rtmper.setVideoConfig(bytes(format.getByteBuffer("csd-0"), null),
                        bytes(format.getByteBuffer("csd-1"), null));
            } else if (index >= 0) {
                // Copied out before releaseOutputBuffer hands the buffer back to the codec for
                // reuse.
                byte[] data = bytes(video.getOutputBuffer(index), info);
                video.releaseOutputBuffer(index, false);
                // The SPS and PPS came with the format; a codec config buffer repeats them.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && data.length > 0) {
                    screener.rtmper.sendVideo(data, 0, data.length, timeMs(info),
                            (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                    // Counts frames handed to Rtmper, including ones it then drops; StreamStats
                    // turns it into fps.
                    screener.sentCount++;
                    screener.coderReady = true;
                }
            }
            // Runs on every pass, timeouts included; update returns early until a second has
            // passed.
            screener.stats.update(SystemClock.elapsedRealtime());
        }
    }

    private void recordAudio() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 2048 bytes is 1024 16-bit mono samples per read, about 23 ms at 44.1 kHz.
        byte[] pcm = new byte[2048];
        while (running) {
            int in = audio.dequeueInputBuffer(10000);
            if (in >= 0) {
                // A negative read result becomes 0, so an empty buffer is queued and the loop
                // keeps going.
                int read = Math.max(0, microphone.read(pcm, 0, pcm.length));
                ByteBuffer buffer = audio.getInputBuffer(in);
                buffer.clear();
                buffer.put(pcm, 0, Math.min(read, buffer.remaining()));
                // Stamped when queued, on the same microsecond clock as startUs.
                audio.queueInputBuffer(in, 0, buffer.position(), System.nanoTime() / 1000, 0);
            }
            int out;
            // Drains every ready output without waiting; a format change sends the
            // AudioSpecificConfig and loops on, other negative codes end the inner loop.
            while ((out = audio.dequeueOutputBuffer(info, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (out < 0) {
                    screener.rtmper.setAudioConfig(bytes(audio.getOutputFormat().getByteBuffer("csd-0"), null));
                    continue;
                }
                byte[] data = bytes(audio.getOutputBuffer(out), info);
                audio.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && data.length > 0) {
                    screener.rtmper.sendAudio(data, 0, data.length, timeMs(info));
                }
            }
        }
    }

    /**
     * duplicate leaves the codec buffer's own position untouched; with info the copy covers offset
     * to offset+size, without it the buffer's remaining bytes, as for csd buffers.
     */
    private static byte[] bytes(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer b = buffer.duplicate();
        if (info != null) {
            b.position(info.offset);
            b.limit(info.offset + info.size);
        }
        byte[] data = new byte[b.remaining()];
        b.get(data);
        return data;
    }

    /** Ends both encoders, the microphone and the connection. */
    final void stopRecording() {
        // Cleared first so both loops can leave within their 10 ms dequeue timeout before the
        // codecs are stopped.
        running = false;
        join(videoThread);
        join(audioThread);
        for (MediaCodec codec : new MediaCodec[]{video, audio}) {
            if (codec == null) continue;
            // stop may throw when the codec was never started, as after a failed start; release
            // still runs.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
        }
        video = audio = null;
        if (microphone != null) {
            try { microphone.stop(); } catch (Exception ignored) {}
            microphone.release();
            microphone = null;
        }
        if (encoderSurface != null) encoderSurface.release();
        encoderSurface = null;
        // Rtmper's close makes no listener call, so no end event reaches the screener from here.
        if (screener.rtmper != null) screener.rtmper.close();
        screener.connected = false;
    }

    private static void join(Thread thread) {
        if (thread == null) return;
        // Waits at most 2 s; an interrupt ends the wait early.
        try { thread.join(2000); } catch (InterruptedException ignored) {}
    }
}

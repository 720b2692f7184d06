/*
 * Tests Rtmper on its pure helpers, its bounded send buffer, a refused connection and a live nginx
 * RTMP ingest. Every listener callback goes through event(), which records the name and opens
 * firstEvent, so a test can wait for the first callback and then check the whole sequence.
 * tearDown closes whichever of rtmper and ingest a test set, so nginx and the connection are
 * stopped even when an assertion fails.
 */
package com.nornezo.rtmp;

import static org.junit.Assert.*;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.After;
import org.junit.Test;

public class RtmperTest {
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Count of one: the first event opens it, and later events change nothing.
   */
  private final CountDownLatch firstEvent = new CountDownLatch(1);
  private final RtmpListener listener = new RtmpListener() {
    @Override public void onStreamConnected() { event("connected"); }
    @Override public void onStreamDisconnected() { event("disconnected"); }
    @Override public void onStreamClosed() { event("closed"); }
    @Override public void onStreamFailed() { event("failed"); }
  };
  private Rtmper rtmper;
  private Ingest ingest;

  private void event(String e) {
    events.add(e);
    firstEvent.countDown();
  }

  @After
  public void tearDown() throws Exception {
    if (rtmper != null) rtmper.close();
    if (ingest != null) ingest.close();
  }

  /**
   * Keeps the low 8 bits of each int, so 0xC0 becomes (byte) -64; Ingest also uses it to build the
   * AudioSpecificConfig.
   */
  static byte[] b(int... v) {
    byte[] r = new byte[v.length];
    for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
    return r;
  }

  @Test
  public void splitsUrl() {
    // The port defaults to 1935, the app is every path segment but the last (app/inst), the key is
    // the last, and the fifth item is the URL without the key.
    assertArrayEquals(new String[] {"a.example", "1935", "live", "key", "rtmp://a.example/live"},
        Rtmper.splitUrl("rtmp://a.example/live/key"));
    assertArrayEquals(new String[] {"b.example", "1940", "app/inst", "k-1", "rtmp://b.example:1940/app/inst"},
        Rtmper.splitUrl("rtmp://b.example:1940/app/inst/k-1"));
  }

  @Test
  public void buildsAvcTags() {
    // Start codes of either length are stripped; 0x42 0xC0 0x1E are copied from SPS bytes 1 to 3,
    // 0xE1 says one SPS, and each parameter set follows its two-byte length.
    assertArrayEquals(b(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 5, 0x67, 0x42, 0xC0, 0x1E, 0x11,
        1, 0, 3, 0x68, 0xCE, 0x3C),
        Rtmper.avcSequenceHeader(b(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E, 0x11), b(0, 0, 1, 0x68, 0xCE, 0x3C)));
    // The two leading 9s lie before offset 2 and must be skipped; the SPS and PPS in the unit are
    // left out, and each slice NAL gets a four-byte length (3 for 0x65 0x88 0x80, 2 for 0x65
    // 0x77).
    byte[] au = b(9, 9, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0xCE, 0, 0, 0, 1, 0x65, 0x88, 0x80, 0, 0, 1, 0x65, 0x77);
    assertArrayEquals(b(0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x88, 0x80, 0, 0, 0, 2, 0x65, 0x77),
        Rtmper.avcFrame(au, 2, au.length - 2, true));
    // A non-key frame gives 0x27 where a key frame gives 0x17.
    assertArrayEquals(b(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x9A), Rtmper.avcFrame(b(0, 0, 1, 0x41, 0x9A), 0, 5, false));
  }

  @Test
  public void dropsFramesWhenBufferIsFull() {
    // With room for 5, of the 8 frames 5 stay queued and 3 are counted as dropped.
    Rtmper r = new Rtmper(listener, 5);
    r.setVideoConfig(b(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E), b(0, 0, 0, 1, 0x68, 0xCE));
    for (int i = 0; i < 8; i++) r.sendVideo(b(0, 0, 0, 1, i == 0 ? 0x65 : 0x41, 1), 0, 6, i * 100, i == 0);
    assertEquals(5, r.getBufferSize());
    assertEquals(5, r.getBufferedCount());
    assertEquals(3, r.getDroppedFrames());
    r.setAudioConfig(b(0x12, 0x10)); // sequence headers are queued even when full
    // 7 is the 5 frames plus the video and audio sequence headers, which are not dropped.
    assertEquals(7, r.queuedMessages());
    // Nothing was connected, so no listener callback may fire.
    assertTrue(events.isEmpty());
  }

  @Test(timeout = 20000)
  public void failsWhenNothingListens() throws Exception {
    // Binding port 0 and then closing the socket gives a local port with nothing listening, so the
    // connect is refused.
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    s.close();
    rtmper = new Rtmper(listener, 10);
    rtmper.connect("rtmp://127.0.0.1:" + s.getLocalPort() + "/live/nobody");
    assertTrue(firstEvent.await(15, TimeUnit.SECONDS));
    // Gives any later callback time to arrive before checking that failed was the only one.
    Thread.sleep(300);
    assertEquals(List.of("failed"), events);
  }

  @Test(timeout = 120000)
  public void publishesToNginxRtmp() throws Exception {
    ingest = Ingest.start();
    byte[] v = ingest.video;
    List<int[]> aus = ingest.aus;
    List<byte[]> aac = ingest.aac;
    // Two seconds at 10 fps gives 20 access units.
    assertEquals(20, aus.size());

    // A fresh key per run makes nginx write a new .flv for ffprobe.
    String key = "k" + System.nanoTime();
    rtmper = new Rtmper(listener, 1000);
    rtmper.connect("rtmp://127.0.0.1:1935/live/" + key);
    assertTrue(firstEvent.await(15, TimeUnit.SECONDS));
    rtmper.setVideoConfig(ingest.sps, ingest.pps);
    rtmper.setAudioConfig(ingest.asc);
    for (int vi = 0, ai = 0; vi < aus.size() || ai < aac.size(); ) {
      // Timestamps in ms: 100 per video frame, and 1024 samples per AAC frame at 44100 Hz, so AAC
      // frame 43 is at 998. The earlier timestamp is sent first, with video first on a tie.
      long vt = vi * 100L, at = ai * 1024000L / 44100;
      if (vi < aus.size() && (ai == aac.size() || vt <= at)) {
        int[] au = aus.get(vi++);
        rtmper.sendVideo(v, au[0], au[1], vt, au[2] == 1);
      } else {
        byte[] frame = aac.get(ai++);
        rtmper.sendAudio(frame, 0, frame.length, at);
      }
    }
    // Waits up to 10 s for the buffer to drain before closing, so all 20 frames count as sent.
    for (long end = System.currentTimeMillis() + 10000; rtmper.getBufferedCount() > 0; Thread.sleep(20)) {
      assertTrue("not sent: " + events, System.currentTimeMillis() < end);
    }
    rtmper.close();
    assertEquals(20, rtmper.getSentFrames());
    assertEquals(0, rtmper.getDroppedFrames());
    // The sent byte count must exceed the raw H.264 size, because audio and RTMP framing go out
    // too.
    assertTrue(rtmper.getSentBytes() > v.length);

    // ffprobe must see a 320x240 H.264 stream with 20 packets, an AAC stream and a 2.0 s duration.
    ingest.probe(key, "(?s).*codec_name=h264\n.*width=320\nheight=240\n.*nb_read_packets=20\n.*codec_name=aac\n.*duration=2\\.0.*");
    // close() is expected to report nothing to the listener.
    assertEquals(List.of("connected"), events);
  }
}

package com.nornezo.rtmp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.After;
import org.junit.Test;

public class RtmperTest {
  private final List<String> events = new CopyOnWriteArrayList<>();
  private final CountDownLatch firstEvent = new CountDownLatch(1);
  private final RtmpListener listener = new RtmpListener() {
    @Override public void onStreamConnected() { event("connected"); }
    @Override public void onStreamDisconnected() { event("disconnected"); }
    @Override public void onStreamClosed() { event("closed"); }
    @Override public void onStreamFailed() { event("failed"); }
  };
  private Rtmper rtmper;
  private Process nginx;
  private File dir;

  private void event(String e) {
    events.add(e);
    firstEvent.countDown();
  }

  @After
  public void tearDown() throws Exception {
    if (rtmper != null) rtmper.close();
    if (nginx != null) nginx.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    if (dir != null) for (File f : dir.listFiles()) f.delete();
    if (dir != null) dir.delete();
  }

  private static byte[] b(int... v) {
    byte[] r = new byte[v.length];
    for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
    return r;
  }

  @Test
  public void splitsUrl() {
    assertArrayEquals(new String[] {"a.example", "1935", "live", "key", "rtmp://a.example/live"},
        Rtmper.splitUrl("rtmp://a.example/live/key"));
    assertArrayEquals(new String[] {"10.0.0.1", "1940", "app/inst", "k-1", "rtmp://10.0.0.1:1940/app/inst"},
        Rtmper.splitUrl("rtmp://10.0.0.1:1940/app/inst/k-1"));
  }

  @Test
  public void buildsAvcTags() {
    assertArrayEquals(b(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 5, 0x67, 0x42, 0xC0, 0x1E, 0x11,
        1, 0, 3, 0x68, 0xCE, 0x3C),
        Rtmper.avcSequenceHeader(b(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E, 0x11), b(0, 0, 1, 0x68, 0xCE, 0x3C)));
    byte[] au = b(9, 9, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0xCE, 0, 0, 0, 1, 0x65, 0x88, 0x80, 0, 0, 1, 0x65, 0x77);
    assertArrayEquals(b(0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x88, 0x80, 0, 0, 0, 2, 0x65, 0x77),
        Rtmper.avcFrame(au, 2, au.length - 2, true));
    assertArrayEquals(b(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x9A), Rtmper.avcFrame(b(0, 0, 1, 0x41, 0x9A), 0, 5, false));
  }

  @Test
  public void dropsFramesWhenBufferIsFull() {
    Rtmper r = new Rtmper(listener, 5);
    r.setVideoConfig(b(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E), b(0, 0, 0, 1, 0x68, 0xCE));
    for (int i = 0; i < 8; i++) r.sendVideo(b(0, 0, 0, 1, i == 0 ? 0x65 : 0x41, 1), 0, 6, i * 100, i == 0);
    assertEquals(5, r.getBufferSize());
    assertEquals(5, r.getBufferedCount());
    assertEquals(3, r.getDroppedFrames());
    r.setAudioConfig(b(0x12, 0x10)); // sequence headers are queued even when full
    assertEquals(7, r.queuedMessages());
    assertTrue(events.isEmpty());
  }

  @Test(timeout = 20000)
  public void failsWhenNothingListens() throws Exception {
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    s.close();
    rtmper = new Rtmper(listener, 10);
    rtmper.connect("rtmp://127.0.0.1:" + s.getLocalPort() + "/live/nobody");
    assertTrue(firstEvent.await(15, TimeUnit.SECONDS));
    Thread.sleep(300);
    assertEquals(List.of("failed"), events);
  }

  private static String run(File dir, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(String.join(" ", cmd) + ": " + out, 0, p.exitValue());
    return out;
  }

  @Test(timeout = 120000)
  public void publishesToNginxRtmp() throws Exception {
    dir = Files.createTempDirectory("rtmper").toFile();
    File log = new File(dir, "nginx.out");
    run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i",
        "sine=sample_rate=44100", "-t", "2", "-map", "0", "-c:v", "libx264", "-bf", "0", "-g", "10", "-pix_fmt", "yuv420p",
        "-bsf:v", "h264_mp4toannexb", "-f", "h264", "v.h264", "-t", "2", "-map", "1", "-c:a", "aac", "-f", "adts", "a.aac");
    nginx = new ProcessBuilder("nginx", "-p", dir + "/", "-c", new File("stubs/nginx-rtmp.conf").getAbsolutePath())
        .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
    for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(100)) {
      try {
        new Socket(InetAddress.getLoopbackAddress(), 1935).close();
        break;
      } catch (IOException e) {
        assertTrue("nginx: " + Files.readString(log.toPath()), nginx.isAlive() && System.currentTimeMillis() < end);
      }
    }
    // Access units: NAL units up to and including a slice (SPS/PPS/SEI go with the first one).
    byte[] v = Files.readAllBytes(new File(dir, "v.h264").toPath()), sps = null, pps = null;
    List<Integer> nal = new ArrayList<>();
    for (int i = 0; i + 2 < v.length; i++) if (v[i] == 0 && v[i + 1] == 0 && v[i + 2] == 1) nal.add(i += 3);
    nal.add(v.length + 3);
    List<int[]> aus = new ArrayList<>(); // {offset, length, key}
    for (int k = 0, auStart = 0; k + 1 < nal.size(); k++) {
      int start = nal.get(k), type = v[start] & 0x1F, next = nal.get(k + 1) - 3;
      if (type == 7 && sps == null) sps = Arrays.copyOfRange(v, start - 3, next);
      if (type == 8 && pps == null) pps = Arrays.copyOfRange(v, start - 3, next);
      if (type == 1 || type == 5) {
        aus.add(new int[] {auStart, next - auStart, type == 5 ? 1 : 0});
        auStart = next;
      }
    }
    // ADTS frames -> raw AAC; AudioSpecificConfig from the first header.
    byte[] a = Files.readAllBytes(new File(dir, "a.aac").toPath()), asc = null;
    List<byte[]> aac = new ArrayList<>();
    for (int p = 0, len; p + 7 <= a.length; p += len) {
      len = (a[p + 3] & 3) << 11 | (a[p + 4] & 0xFF) << 3 | (a[p + 5] & 0xFF) >> 5;
      int sf = a[p + 2] >> 2 & 0xF, ch = (a[p + 2] & 1) << 2 | (a[p + 3] >> 6 & 3);
      if (asc == null) asc = b(((a[p + 2] >> 6 & 3) + 1) << 3 | sf >> 1, (sf & 1) << 7 | ch << 3);
      aac.add(Arrays.copyOfRange(a, p + ((a[p + 1] & 1) == 1 ? 7 : 9), p + len));
    }
    assertEquals(20, aus.size());

    String key = "k" + System.nanoTime();
    rtmper = new Rtmper(listener, 1000);
    rtmper.connect("rtmp://127.0.0.1:1935/live/" + key);
    assertTrue(firstEvent.await(15, TimeUnit.SECONDS));
    rtmper.setVideoConfig(sps, pps);
    rtmper.setAudioConfig(asc);
    for (int vi = 0, ai = 0; vi < aus.size() || ai < aac.size(); ) {
      long vt = vi * 100L, at = ai * 1024000L / 44100;
      if (vi < aus.size() && (ai == aac.size() || vt <= at)) {
        int[] au = aus.get(vi++);
        rtmper.sendVideo(v, au[0], au[1], vt, au[2] == 1);
      } else {
        byte[] frame = aac.get(ai++);
        rtmper.sendAudio(frame, 0, frame.length, at);
      }
    }
    for (long end = System.currentTimeMillis() + 10000; rtmper.getBufferedCount() > 0; Thread.sleep(20)) {
      assertTrue("not sent: " + events, System.currentTimeMillis() < end);
    }
    rtmper.close();
    assertEquals(20, rtmper.getSentFrames());
    assertEquals(0, rtmper.getDroppedFrames());
    assertTrue(rtmper.getSentBytes() > v.length);

    String want = "(?s).*codec_name=h264\n.*width=320\nheight=240\n.*nb_read_packets=20\n.*codec_name=aac\n.*duration=2\\.0.*";
    String probe = "";
    for (long end = System.currentTimeMillis() + 10000; !probe.matches(want) && System.currentTimeMillis() < end; ) {
      Thread.sleep(200); // nginx finishes the recording after the disconnect
      probe = run(dir, "ffprobe", "-v", "error", "-count_packets", "-show_streams", "-show_format", key + ".flv");
    }
    assertTrue(probe, probe.matches(want));
    assertEquals(List.of("connected"), events);
  }
}

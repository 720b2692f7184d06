package com.nornezo.rtmp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The RTMP ingest server for tests: Debian's nginx with the RTMP module (stubs/nginx-rtmp.conf) on
 * 127.0.0.1:1935, recording each stream to its key's .flv, plus two seconds of H.264 and AAC made
 * by ffmpeg: H.264 access units {offset, length, key} with the SPS and PPS, and raw AAC frames with
 * their AudioSpecificConfig.
 */
public final class Ingest implements AutoCloseable {
  public final File dir;
  public byte[] video, sps, pps, asc;
  public final List<int[]> aus = new ArrayList<>();
  public final List<byte[]> aac = new ArrayList<>();
  private Process nginx;

  private Ingest() throws IOException {
    dir = Files.createTempDirectory("ingest").toFile();
  }

  public static Ingest start() throws Exception {
    Ingest ingest = new Ingest();
    File dir = ingest.dir, log = new File(dir, "nginx.out");
    run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-f", "lavfi", "-i",
        "sine=sample_rate=44100", "-t", "2", "-map", "0", "-c:v", "libx264", "-bf", "0", "-g", "10", "-pix_fmt", "yuv420p",
        "-bsf:v", "h264_mp4toannexb", "-f", "h264", "v.h264", "-t", "2", "-map", "1", "-c:a", "aac", "-f", "adts", "a.aac");
    ingest.nginx = new ProcessBuilder("nginx", "-p", dir + "/", "-c", new File("stubs/nginx-rtmp.conf").getAbsolutePath())
        .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
    for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(100)) {
      try {
        new Socket(InetAddress.getLoopbackAddress(), 1935).close();
        break;
      } catch (IOException e) {
        assertTrue("nginx: " + Files.readString(log.toPath()), ingest.nginx.isAlive() && System.currentTimeMillis() < end);
      }
    }
    // Access units: NAL units up to and including a slice (SPS/PPS/SEI go with the first one).
    byte[] v = ingest.video = Files.readAllBytes(new File(dir, "v.h264").toPath());
    List<Integer> nal = new ArrayList<>();
    for (int i = 0; i + 2 < v.length; i++) if (v[i] == 0 && v[i + 1] == 0 && v[i + 2] == 1) nal.add(i += 3);
    nal.add(v.length + 3);
    for (int k = 0, auStart = 0; k + 1 < nal.size(); k++) {
      int start = nal.get(k), type = v[start] & 0x1F, next = nal.get(k + 1) - 3;
      if (type == 7 && ingest.sps == null) ingest.sps = Arrays.copyOfRange(v, start - 3, next);
      if (type == 8 && ingest.pps == null) ingest.pps = Arrays.copyOfRange(v, start - 3, next);
      if (type == 1 || type == 5) {
        ingest.aus.add(new int[] {auStart, next - auStart, type == 5 ? 1 : 0});
        auStart = next;
      }
    }
    // ADTS frames -> raw AAC; AudioSpecificConfig from the first header.
    byte[] a = Files.readAllBytes(new File(dir, "a.aac").toPath());
    for (int p = 0, len; p + 7 <= a.length; p += len) {
      len = (a[p + 3] & 3) << 11 | (a[p + 4] & 0xFF) << 3 | (a[p + 5] & 0xFF) >> 5;
      int sf = a[p + 2] >> 2 & 0xF, ch = (a[p + 2] & 1) << 2 | (a[p + 3] >> 6 & 3);
      if (ingest.asc == null) ingest.asc = RtmperTest.b(((a[p + 2] >> 6 & 3) + 1) << 3 | sf >> 1, (sf & 1) << 7 | ch << 3);
      ingest.aac.add(Arrays.copyOfRange(a, p + ((a[p + 1] & 1) == 1 ? 7 : 9), p + len));
    }
    return ingest;
  }

  /** ffprobe's view of the stream recorded under key, once it matches want (asserted). */
  public String probe(String key, String want) throws Exception {
    String probe = "";
    for (long end = System.currentTimeMillis() + 10000; !probe.matches(want) && System.currentTimeMillis() < end; ) {
      Thread.sleep(200); // nginx finishes the recording after the disconnect
      probe = run(dir, "ffprobe", "-v", "error", "-count_packets", "-show_streams", "-show_format", key + ".flv");
    }
    assertTrue(probe, probe.matches(want));
    return probe;
  }

  private static String run(File dir, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(String.join(" ", cmd) + ": " + out, 0, p.exitValue());
    return out;
  }

  @Override
  public void close() throws InterruptedException {
    nginx.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    for (File f : dir.listFiles()) f.delete();
    dir.delete();
  }
}

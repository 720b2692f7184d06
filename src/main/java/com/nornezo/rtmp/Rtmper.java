/*
 * Publishes one live stream over plain RTMP. Encoder threads call the set and send methods, which
 * build FLV tag bodies and push them onto queue; the sender thread from connect does the handshake
 * and connect command, then writes queued messages only after the reader thread has seen
 * NetStream.Publish.Start. The reader parses incoming chunks, answers control messages and carries
 * on the command sequence; finish reports the end once, while close suppresses any report. queue's
 * monitor guards the counters and wakes the sender, writeLock keeps the two threads' chunks from
 * interleaving, and callbackLock orders listener calls against close.
 */
package com.nornezo.rtmp;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * RTMP publisher of H.264 + AAC: a sender thread connects, publishes and writes the queued FLV tag
 * bodies; a reader thread answers the server and reports the end. Timestamps start at the first frame.
 */
public class Rtmper {
  /**
   * CHUNK is the outgoing chunk size announced after the handshake; TIMEOUT_MS bounds the TCP
   * connect, the handshake reads and the wait for publish.
   */
  private static final int CHUNK = 4096, TIMEOUT_MS = 10000;

  /** FLV tag body: byte 0 tells video (codec 7) from audio, byte 1 is 0 in sequence headers. */
  private static final class Msg {
    final long ts; final byte[] body; final boolean video, header;
    Msg(long ts, byte[] body) {
      // Sequence headers carry 0 at byte 1, media tags 1, so header is true only for config tags.
      this.ts = ts; this.body = body; video = (body[0] & 0xF) == 7; header = body[1] == 0;
    }
  }

  private final RtmpListener listener;
  private final int bufferSize;
  private final ArrayDeque<Msg> queue = new ArrayDeque<>(); // lock for the state below and for waits
  /**
   * Count media messages only; headers never count against bufferSize and are never dropped.
   */
  private int queuedFrames, droppedFrames;
  /**
   * Set once a video frame is dropped; until a key frame arrives every further video frame is
   * dropped too.
   */
  private boolean waitKey;
  /**
   * Media time of the first queued frame, audio or video; MIN_VALUE means not yet set.
   */
  private long baseMs = Long.MIN_VALUE;
  private final Object writeLock = new Object(), callbackLock = new Object();
  private volatile boolean closed, ended, published;
  private volatile long sentBytes;
  private volatile int sentFrames, streamId;
  private volatile Socket socket;
  private volatile Thread sender, reader;
  private DataOutputStream out;
  private String key;
  /**
   * RTMP's default incoming chunk size until the server sends Set Chunk Size.
   */
  private int inChunk = 128;
  /**
   * With ackWindow at MAX_VALUE no acknowledgement is sent until the server sets a window.
   */
  private long ackWindow = Long.MAX_VALUE, received, acked;

  public Rtmper(RtmpListener listener, int bufferSize) {
    this.listener = listener;
    this.bufferSize = bufferSize;
  }

  /** Connects in the background to {@code rtmp://host[:port]/app[/more]/streamKey}. */
  public void connect(String url) {
    // One Rtmper serves one connection; a second connect throws.
    if (sender != null) throw new IllegalStateException("connect() called twice");
    Thread t = new Thread(() -> run(url), "rtmp-sender");
    t.setDaemon(true);
    sender = t;
    t.start();
  }

  public void setVideoConfig(byte[] sps, byte[] pps) { offer(avcSequenceHeader(sps, pps), 0, false); }
  public void setAudioConfig(byte[] asc) { offer(aacTag(0, asc, 0, asc.length), 0, false); }
  public void sendAudio(byte[] aac, int offset, int length, long timeMs) { offer(aacTag(1, aac, offset, length), timeMs, false); }

  public void sendVideo(byte[] annexB, int offset, int length, long timeMs, boolean keyFrame) {
    offer(avcFrame(annexB, offset, length, keyFrame), timeMs, keyFrame);
  }

  public int getBufferedCount() { synchronized (queue) { return queuedFrames; } }
  public int getBufferSize() { return bufferSize; }
  public long getSentBytes() { return sentBytes; }
  public int getSentFrames() { return sentFrames; }
  public int getDroppedFrames() { synchronized (queue) { return droppedFrames; } }
  int queuedMessages() { synchronized (queue) { return queue.size(); } }

  /** Stops streaming (unpublishing if published) and closes the socket; no listener call follows. */
  public void close() {
    synchronized (callbackLock) { closed = true; }
    Thread t;
    // Emptying the queue and notifying lets the sender leave its wait and, if published,
    // unpublish.
    synchronized (queue) { queue.clear(); queuedFrames = 0; queue.notifyAll(); t = sender; }
    // Before publish there is nothing to unpublish, so the socket is closed at once to cut a
    // pending connect or handshake.
    if (!published) closeSocket();
    // A close from the sender itself would join its own thread, so it returns here.
    if (t == null || t == Thread.currentThread()) return;
    try {
      // First gives the sender up to 1 s to unpublish, then closes the socket and waits once more.
      t.join(1000);
      closeSocket(); // unblocks a stalled write
      t.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Media messages pass the drop check and are retimed against baseMs, masked to 32 bits; e.g.
   * frames at 5000 and 5033 ms queue as 0 and 33. Headers skip both and keep time 0.
   */
  private void offer(byte[] body, long timeMs, boolean key) {
    Msg m = new Msg(timeMs, body);
    synchronized (queue) {
      if (closed) return;
      if (!m.header) {
        // && binds tighter than ||: an inter frame while waiting for a key frame, or any media
        // frame once bufferSize are queued (90 of 90), is dropped.
        if (m.video && waitKey && !key || queuedFrames >= bufferSize) {
          droppedFrames++;
          waitKey |= m.video; // no inter frame without its reference
          return;
        }
        if (m.video) waitKey = false;
        queuedFrames++;
        if (baseMs == Long.MIN_VALUE) baseMs = timeMs;
        m = new Msg(Math.max(0, timeMs - baseMs) & 0xFFFFFFFFL, body);
      }
      queue.add(m);
      queue.notifyAll();
    }
  }

  private void run(String url) {
    try {
      String[] u = splitUrl(url);
      // Kept for releaseStream, FCPublish, publish and FCUnpublish, which the reader thread also
      // sends.
      key = u[3];
      Socket s = new Socket();
      // Stored before connecting so close can close it while connect blocks; the check catches a
      // close that came earlier.
      socket = s;
      if (closed) return;
      s.connect(new InetSocketAddress(u[0], Integer.parseInt(u[1])), TIMEOUT_MS);
      s.setTcpNoDelay(true);
      s.setSoTimeout(TIMEOUT_MS);
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), CHUNK + 64));
      // Zeroing bytes 0 to 8 clears the time and zero fields of C1 before the version byte is set.
      byte[] c1 = new byte[1537]; // C0 + C1: version 3, time 0, zero, random
      new Random().nextBytes(c1);
      Arrays.fill(c1, 0, 9, (byte) 0);
      c1[0] = 3;
      out.write(c1);
      out.flush();
      // S0 and S1 land in the same 1537 bytes; C2 then sends S1 back, skipping S0 at index 0.
      in.readFully(c1); // S0 + S1
      out.write(c1, 1, 1536); // C2 echoes S1
      out.flush();
      in.readFully(c1, 0, 1536); // S2
      // After the handshake reads block without a time limit; the reader ends on socket close or
      // EOF instead.
      s.setSoTimeout(0);
      // Sent first on chunk stream 2 so the server parses the later 4096-byte chunks correctly.
      write(2, 1, 0, 0, be32(CHUNK)); // Set Chunk Size
      // Started before connect is sent so its _result is handled; the reader carries the command
      // sequence on from there.
      Thread r = new Thread(() -> readLoop(in), "rtmp-reader");
      r.setDaemon(true);
      reader = r;
      r.start();
      command(0, "connect", 1, new String[] {"app", u[2], "type", "nonprivate",
          "flashVer", "FMLE/3.0 (compatible; FMSc/1.0)", "tcUrl", u[4]});
      // Publish.Start must arrive within TIMEOUT_MS of sending connect, or the wait below throws.
      long deadline = System.currentTimeMillis() + TIMEOUT_MS;
      while (true) {
        Msg m;
        synchronized (queue) {
          // Before publish the sender only waits, even with frames queued; after publish it waits
          // without timeout for frames, and ended or closed always break it out.
          while (!ended && !closed && (!published || queue.isEmpty())) {
            long wait = published ? 0 : deadline - System.currentTimeMillis();
            if (!published && wait <= 0) throw new IOException("publish timed out");
            queue.wait(wait);
          }
          if (ended || closed) break;
          m = queue.poll();
          if (!m.header) queuedFrames--;
        }
        // Video goes on chunk stream 6 as message type 9, audio on 4 as type 8, on the stream id
        // from createStream.
        write(m.video ? 6 : 4, m.video ? 9 : 8, streamId, m.ts, m.body);
        // Counts tag bodies only, not chunk headers.
        sentBytes += m.body.length;
        if (m.video && !m.header) sentFrames++;
      }
      // Only a close after publish unpublishes; finally then closes the socket.
      if (closed && published) {
        command(0, "FCUnpublish", 6, null, key);
        command(0, "deleteStream", 7, null, streamId);
      }
    } catch (Exception e) {
      // Before the reader exists (bad URL, connect or handshake failure) the sender reports the
      // failure itself.
      if (reader == null) finish(false); // else the reader reports once the socket is closed
    } finally {
      closeSocket();
    }
  }

  private void readLoop(DataInputStream in) {
    // Each chunk stream keeps its last header, since later chunks with fmt 1 to 3 reuse its
    // fields.
    Map<Integer, int[]> headers = new HashMap<>(); // chunk stream -> {timestamp, length, type, extended}
    Map<Integer, ByteArrayOutputStream> parts = new HashMap<>();
    boolean eof = false;
    try {
      while (true) {
        // Top 2 bits are fmt, low 6 the chunk stream id; n counts header bytes, 12, 8, 4 or 1 for
        // fmt 0 to 3. e.g. byte 0x43 is fmt 1, stream 3, n 8.
        int b = in.readUnsignedByte(), fmt = b >> 6, cs = b & 63, n = fmt == 3 ? 1 : 12 - 4 * fmt;
        if (cs < 2) { // 2- or 3-byte basic header
          // Id 0 adds one byte and id 1 two, the second one high; the real id is 64 plus them.
          n += cs + 1;
          cs = 64 + in.readUnsignedByte() + (cs == 1 ? in.readUnsignedByte() << 8 : 0);
        }
        int[] h = headers.get(cs);
        if (h == null) { // (computeIfAbsent needs Android API 24)
          headers.put(cs, h = new int[4]);
          parts.put(cs, new ByteArrayOutputStream());
        }
        if (fmt < 3) {
          // h[0] holds the timestamp or delta, used only to spot the 0xFFFFFF marker that sets
          // h[3] for this and following fmt 3 chunks.
          h[0] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
          if (fmt < 2) {
            h[1] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
            h[2] = in.readUnsignedByte();
          }
          if (fmt == 0) in.readInt(); // message stream id
          h[3] = h[0] == 0xFFFFFF ? 1 : 0;
        }
        if (h[3] == 1) in.readInt(); // extended timestamp
        ByteArrayOutputStream p = parts.get(cs);
        // Reads at most inChunk bytes, fewer for the message's last piece; e.g. 300 bytes at size
        // 128 arrive as 128, 128 and 44.
        byte[] chunk = new byte[Math.min(inChunk, h[1] - p.size())];
        in.readFully(chunk);
        p.write(chunk, 0, chunk.length);
        // Header and body bytes both count toward the acknowledgement window.
        received += n + 4 * h[3] + chunk.length;
        if (p.size() >= h[1]) {
          handle(h[2], p.toByteArray());
          p.reset();
        }
        // One acknowledgement per window's worth of received bytes.
        if (received - acked >= ackWindow) {
          acked = received;
          write(2, 3, 0, 0, be32((int) received)); // Acknowledgement
        }
      }
    } catch (EOFException e) {
      // A clean end of stream tells finish that the server closed the connection.
      eof = true;
    } catch (Exception e) {
      // I/O error, socket closed, or the server refused: reported below
    }
    // Every exit reaches finish, which ignores all but its first call.
    finish(eof);
  }

  private void handle(int type, byte[] m) throws IOException {
    DataInputStream d = new DataInputStream(new ByteArrayInputStream(m));
    // Type 1 sets the incoming chunk size, type 5 the acknowledgement window; a type 4 ping (event
    // 6) is answered as event 7 with the same 4 timestamp bytes.
    if (type == 1 && m.length >= 4) inChunk = d.readInt() & 0x7FFFFFFF;
    else if (type == 5 && m.length >= 4) ackWindow = d.readInt() & 0xFFFFFFFFL;
    else if (type == 4 && m.length >= 6 && d.readUnsignedShort() == 6) // ping request -> response
      write(2, 4, 0, 0, new byte[] {0, 7, m[2], m[3], m[4], m[5]});
    // Only type 20, AMF0 commands, go further.
    if (type != 20) return;
    Object[] a = new Object[4]; // name, transaction id, command object, first argument
    try {
      // A reply with fewer than four values leaves the rest null.
      for (int i = 0; i < 4; i++) a[i] = amfRead(d);
    } catch (IOException e) {
      // fewer values
    }
    Object name = a[0], arg = a[3];
    double txn = a[1] instanceof Double ? (Double) a[1] : -1;
    // Transaction ids tie replies to requests: 1 connect, 2 releaseStream, 3 FCPublish, 4
    // createStream, 5 publish, 6 FCUnpublish, 7 deleteStream.
    if ("_result".equals(name) && txn == 1) {
      command(0, "releaseStream", 2, null, key);
      command(0, "FCPublish", 3, null, key);
      command(0, "createStream", 4, null);
    } else if ("_result".equals(name) && txn == 4) {
      // createStream's first argument is the new stream id; publish goes on it in live mode with
      // the key as name.
      streamId = ((Number) arg).intValue();
      command(streamId, "publish", 5, null, key, "live");
    } else if ("_error".equals(name) && txn != 2 && txn != 3) {
      throw new IOException("_error " + txn);
    } else if ("onStatus".equals(name) && arg instanceof Map) {
      Map<?, ?> info = (Map<?, ?>) arg;
      Object code = info.get("code");
      if ("NetStream.Publish.Start".equals(code)) {
        // The lock keeps close from slipping between the check and the listener call; after close,
        // Publish.Start is ignored.
        synchronized (callbackLock) {
          if (closed) return;
          published = true;
          listener.onStreamConnected();
        }
        synchronized (queue) { queue.notifyAll(); }
      } else if ("NetStream.Unpublish.Success".equals(code) || "NetConnection.Connect.Closed".equals(code)) {
        // Thrown as EOF so finish reports onStreamClosed.
        throw new EOFException(); // the server ended the stream
      } else if ("error".equals(info.get("level"))) {
        throw new IOException(String.valueOf(code));
      }
    }
  }

  /** Reports the end of the connection once, unless the app closed it. */
  private void finish(boolean serverClosed) {
    // Only the first caller gets past ended; the notify lets the sender's loop break.
    synchronized (queue) {
      if (ended) return;
      ended = true;
      queue.notifyAll();
    }
    closeSocket();
    synchronized (callbackLock) {
      if (closed) return;
      // Unpublished gives onStreamFailed; after publish, a server end gives onStreamClosed and
      // anything else onStreamDisconnected.
      if (!published) listener.onStreamFailed();
      else if (serverClosed) listener.onStreamClosed();
      else listener.onStreamDisconnected();
    }
  }

  private void closeSocket() {
    Socket s = socket;
    if (s != null) try { s.close(); } catch (IOException ignored) { }
  }

  private void command(int sid, Object... args) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bo);
    for (Object v : args) amfWrite(d, v);
    // Commands go on chunk stream 3 as message type 20 at time 0.
    write(3, 20, sid, 0, bo.toByteArray());
  }

  /** Writes one message as a type 0 chunk followed by type 3 chunks. */
  private void write(int cs, int type, int sid, long ts, byte[] b) throws IOException {
    synchronized (writeLock) {
      // From 0xFFFFFF up, the field holds the marker and every chunk, continuations too, carries
      // the 4-byte timestamp.
      boolean ext = ts >= 0xFFFFFF;
      int t = ext ? 0xFFFFFF : (int) ts, len = b.length;
      // Written as a one-byte fmt 0 basic header, so cs must lie in 2 to 63; callers use 2, 3, 4
      // and 6.
      out.write(cs);
      out.writeShort(t >> 8); // 24-bit timestamp and length
      out.write(t);
      out.writeShort(len >> 8);
      out.write(len);
      out.write(type);
      out.writeInt(Integer.reverseBytes(sid)); // little endian
      // Each pass after the first starts with a fmt 3 header; e.g. a 10000-byte body goes out as
      // 4096, 4096 and 1808. An empty body writes one empty chunk.
      for (int p = 0; ; out.write(0xC0 | cs)) {
        if (ext) out.writeInt((int) ts);
        int n = Math.min(CHUNK, len - p);
        out.write(b, p, n);
        if ((p += n) >= len) break;
      }
      out.flush();
    }
  }

  /** AMF0: Number, Boolean, String, String[] (object of key/value pairs), anything else null. */
  private static void amfWrite(DataOutputStream d, Object v) throws IOException {
    if (v instanceof Number) { d.write(0); d.writeDouble(((Number) v).doubleValue()); }
    else if (v instanceof Boolean) { d.write(1); d.writeBoolean((Boolean) v); }
    else if (v instanceof String) { d.write(2); writeStr(d, (String) v); }
    else if (v instanceof String[]) {
      String[] kv = (String[]) v;
      d.write(3);
      // Pairs of key and value; a null value becomes AMF null, and 0, 0, 9 is the empty key plus
      // object end.
      for (int i = 0; i < kv.length; i += 2) { writeStr(d, kv[i]); amfWrite(d, kv[i + 1]); }
      d.write(new byte[] {0, 0, 9});
    } else d.write(5);
  }

  private static void writeStr(DataOutputStream d, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    d.writeShort(b.length);
    d.write(b);
  }

  private static Object amfRead(DataInputStream d) throws IOException {
    int t = d.readUnsignedByte();
    if (t == 0) return d.readDouble();
    if (t == 1) return d.readBoolean();
    if (t == 2) return readStr(d);
    // 5 is null and 6 undefined; both read as null.
    if (t == 5 || t == 6) return null;
    if (t != 3 && t != 8) throw new IOException("AMF0 type " + t);
    // ECMA arrays are read like objects after their count; the loop ends at the empty key.
    if (t == 8) d.readInt(); // ECMA array count
    Map<String, Object> m = new HashMap<>();
    for (String k; !(k = readStr(d)).isEmpty(); ) m.put(k, amfRead(d));
    d.readUnsignedByte(); // object end
    return m;
  }

  private static String readStr(DataInputStream d) throws IOException {
    byte[] b = new byte[d.readUnsignedShort()];
    d.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static byte[] be32(int v) {
    return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
  }

  private static byte[] aacTag(int packetType, byte[] b, int off, int len) {
    byte[] r = new byte[len + 2];
    r[0] = (byte) 0xAF; // AAC (rate/size/channel bits are fixed for AAC)
    r[1] = (byte) packetType;
    System.arraycopy(b, off, r, 2, len);
    return r;
  }

  /** Returns {host, port, app, streamKey, tcUrl}; the stream key is the last path segment. */
  static String[] splitUrl(String url) {
    int slash = url.indexOf('/', 7), last = url.lastIndexOf('/');
    // Rejects a wrong scheme, an empty host, an empty app or an empty key.
    if (!url.regionMatches(true, 0, "rtmp://", 0, 7) || slash <= 7 || last <= slash + 1 || last == url.length() - 1)
      throw new IllegalArgumentException("need rtmp://host[:port]/app/key: " + url);
    String host = url.substring(7, slash);
    int colon = host.indexOf(':');
    // A non-numeric port throws NumberFormatException; without a port 1935 is used.
    String port = colon < 0 ? "1935" : String.valueOf(Integer.parseInt(host.substring(colon + 1)));
    return new String[] {colon < 0 ? host : host.substring(0, colon), port, url.substring(slash + 1, last),
        url.substring(last + 1), url.substring(0, last)};
  }

  /** FLV video tag body holding the AVCDecoderConfigurationRecord. */
  static byte[] avcSequenceHeader(byte[] sps, byte[] pps) {
    // Only the first NAL unit of each buffer is used.
    int[] s = nals(sps, 0, sps.length).get(0), p = nals(pps, 0, pps.length).get(0);
    sps = Arrays.copyOfRange(sps, s[0], s[1]); // without start code
    pps = Arrays.copyOfRange(pps, p[0], p[1]);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // AVC key tag, packet type 0, composition 0, version 1, SPS bytes 1 to 3 as profile,
    // compatibility and level, 0xFF for 4-byte lengths, 0xE1 for one SPS.
    o.write(new byte[] {0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1}, 0, 11);
    o.write(sps.length >> 8); o.write(sps.length); o.write(sps, 0, sps.length);
    o.write(1); o.write(pps.length >> 8); o.write(pps.length); o.write(pps, 0, pps.length);
    return o.toByteArray();
  }

  /** FLV video tag body: the Annex-B NAL units 4-byte length-prefixed, SPS/PPS left out. */
  static byte[] avcFrame(byte[] annexB, int off, int len, boolean key) {
    ByteArrayOutputStream o = new ByteArrayOutputStream(len + 16);
    // Frame type 1 or 2 with codec 7, packet type 1, composition time 0.
    o.write(new byte[] {(byte) (key ? 0x17 : 0x27), 1, 0, 0, 0}, 0, 5);
    for (int[] n : nals(annexB, off, len)) {
      int t = annexB[n[0]] & 0x1F;
      // SPS and PPS already went out in the sequence header.
      if (t == 7 || t == 8) continue;
      o.write(be32(n[1] - n[0]), 0, 4);
      o.write(annexB, n[0], n[1] - n[0]);
    }
    return o.toByteArray();
  }

  /** {start, end} of each NAL unit between start codes; data without a start code is one NAL unit. */
  private static List<int[]> nals(byte[] b, int off, int len) {
    List<int[]> r = new ArrayList<>();
    int end = off + len, s = off;
    for (int i = off; i <= end; i++) {
      // i == end closes the last unit; trailing zeros, such as a 4-byte start code's first zero,
      // are trimmed. e.g. 00 00 00 01 65 AA gives one unit {4, 6}.
      if (i == end || i + 2 < end && b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
        int e = i;
        while (e > s && b[e - 1] == 0) e--; // zero of a 4-byte start code, trailing zeros
        if (e > s) r.add(new int[] {s, e});
        s = i + 3;
        i += 2;
      }
    }
    return r;
  }
}

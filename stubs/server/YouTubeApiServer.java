// Stand-in for the YouTube Data API v3 server (youtube/v3/ liveStreams, liveBroadcasts,
// liveChat/messages as used by google-api-services-youtube v3-rev20200402-1.30.9).
// Run: java [-Dyoutube.stub.ingest=rtmp://h:p/app] stubs/server/YouTubeApiServer.java <port> <token>=<streamKey|not-enabled>...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;

public final class YouTubeApiServer {
  public static final String NOT_ENABLED = "not-enabled";
  private static final DateTimeFormatter RFC3339 =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  private final Map<String, String> channels = new ConcurrentHashMap<>();
  private final Map<String, List<String>> chats = new ConcurrentHashMap<>();
  private final String ingest;
  private final HttpServer server;
  private final ExecutorService pool;
  private int nextId;

  public YouTubeApiServer(int port, Map<String, String> channels, String ingestAddress) throws IOException {
    this.channels.putAll(channels);
    this.ingest = ingestAddress;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "youtube-stub"); t.setDaemon(true); return t; });
    server.setExecutor(pool);
    server.createContext("/", this::handle);
  }

  /** Starts on port (0 = any free port); channels maps bearer token to stream key or "not-enabled". */
  public static YouTubeApiServer start(int port, Map<String, String> channels) throws IOException {
    return start(port, channels, System.getProperty("youtube.stub.ingest", "rtmp://127.0.0.1:1935/live"));
  }

  public static YouTubeApiServer start(int port, Map<String, String> channels, String ingestAddress) throws IOException {
    YouTubeApiServer s = new YouTubeApiServer(port, channels, ingestAddress);
    s.server.start();
    return s;
  }

  public int port() { return server.getAddress().getPort(); }

  /** Root URL for YouTube.Builder.setRootUrl: http://127.0.0.1:port/ */
  public String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }

  public void stop() { server.stop(0); pool.shutdownNow(); }

  public static void main(String[] args) throws IOException {
    Map<String, String> ch = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq <= 0) throw new IllegalArgumentException("expected token=streamKey|not-enabled: " + args[i]);
      ch.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    YouTubeApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, ch);
    System.out.println("YouTube API stub listening on " + s.rootUrl() + " channels=" + ch.keySet());
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
      String key = token == null ? null : channels.get(token);
      if (key == null) {
        ex.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        send(ex, 401, error(401, "Request had invalid authentication credentials.", "global", "authError", "UNAUTHENTICATED"));
        return;
      }
      boolean get = method.equals("GET");
      if (get && (path.equals("/youtube/v3/liveStreams") || path.equals("/youtube/v3/liveBroadcasts"))) {
        if (NOT_ENABLED.equals(key)) {
          send(ex, 403, error(403, "The user is not enabled for live streaming.", "youtube.liveBroadcast",
              "liveStreamingNotEnabled", "PERMISSION_DENIED"));
        } else if (path.endsWith("Streams")) {
          // Query parameters such as part, mine and id are ignored here, and one item with every
          // part is always answered, whereas the real API returns only the parts that were asked
          // for.
          send(ex, 200, "{\"items\":[{\"id\":"
              + str("stream-" + key) + ",\"cdn\":{\"ingestionInfo\":{\"ingestionAddress\":"
              + str(ingest) + ",\"streamName\":" + str(key) + "}}}]}");
        } else {
          send(ex, 200, "{\"items\":[{\"id\":"
              + str("bc-" + key) + ",\"snippet\":{\"liveChatId\":" + str("chat-" + key)
              + "},\"contentDetails\":{\"boundStreamId\":" + str("stream-" + key) + "}}]}");
        }
      } else if (path.equals("/youtube/v3/liveChat/messages") && get) {
        List<String> items = chats.getOrDefault(q.getOrDefault("liveChatId", ""), List.of());
        String body;
        synchronized (items) { body = String.join(",", items); }
        // Every message in the chat is returned on each poll, with pageToken ignored and no
        // nextPageToken, whereas the real API returns only messages newer than the page token.
        send(ex, 200, "{\"pollingIntervalMillis\":1000,\"items\":[" + body + "]}");
      } else if (path.equals("/youtube/v3/liveChat/messages") && method.equals("POST")) {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The first liveChatId and messageText anywhere in the body are taken, without checking
        // part or the snippet nesting that the real API requires.
        String chat = field(json, "liveChatId"), text = field(json, "messageText");
        if (chat == null || text == null) {
          send(ex, 400, error(400, "liveChatId and messageText are required.", "global", "required", "INVALID_ARGUMENT"));
          return;
        }
        String id;
        synchronized (this) { id = "msg-" + (++nextId); }
        String item = "{\"id\":" + str(id) + ",\"snippet\":{\"type\":\"textMessageEvent\",\"liveChatId\":"
            + str(chat) + ",\"authorChannelId\":" + str("UC-" + token) + ",\"publishedAt\":" + str(RFC3339.format(Instant.now()))
            + ",\"displayMessage\":" + str(text) + ",\"textMessageDetails\":{\"messageText\":" + str(text)
            + "}},\"authorDetails\":{\"channelId\":" + str("UC-" + token) + ",\"displayName\":" + str("Channel " + token) + "}}";
        List<String> items = chats.computeIfAbsent(chat, c -> new ArrayList<>());
        synchronized (items) { items.add(item); }
        send(ex, 200, item);
      } else {
        send(ex, 404, error(404, "Not Found: " + method + " " + path, "global", "notFound", "NOT_FOUND"));
      }
    }
  }

  private static void send(HttpExchange ex, int code, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(code, b.length);
    ex.getResponseBody().write(b);
  }

  private static String error(int code, String msg, String domain, String reason, String status) {
    return "{\"error\":{\"code\":" + code + ",\"message\":" + str(msg) + ",\"errors\":[{\"message\":" + str(msg)
        + ",\"domain\":" + str(domain) + ",\"reason\":" + str(reason) + "}],\"status\":" + str(status) + "}}";
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> m = new HashMap<>();
    if (raw != null) for (String p : raw.split("&")) {
      int eq = p.indexOf('=');
      if (eq > 0) m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  /** Value of the first string field called name in a JSON text (unescaped), or null. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    if (!m.find()) return null;
    String s = m.group(1);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\') { b.append(c); continue; }
      char e = s.charAt(++i);
      int k = "btnfr".indexOf(e);
      if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
      else b.append(k >= 0 ? "\b\t\n\f\r".charAt(k) : e);
    }
    return b.toString();
  }

  /** JSON string literal. */
  static String str(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    return b.append('"').toString();
  }
}

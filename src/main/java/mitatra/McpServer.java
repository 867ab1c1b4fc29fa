package mitatra;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Streamable HTTP transport on /mcp: JSON-RPC messages (single or batched) per POST, JSON responses, 202 for notifications. */
public final class McpServer {
  private static final List<String> PROTOCOLS = Arrays.asList("2025-06-18", "2025-03-26", "2024-11-05");

  private final Tools tools;
  /** Bearer token clients must present, or null when none is configured (see Common.loadToken). */
  private final String token;

  private HttpServer server;
  private ExecutorService pool;
  private int port;
  /** First port found free and bound; 0 until start() succeeds. */
  public int port() { return port; }
  /** The expected bearer token, or null when auth is off. */
  public String token() { return token; }

  public McpServer(Tools tools) {
    this.tools = tools;
    this.token = Common.loadToken();
    Log.write(token != null
      ? "Authentication on: clients must send 'Authorization: Bearer <token>' (" + Common.tokenFile() + ")"
      : "Authentication off: no MITATRA_TOKEN or " + Common.tokenFile() + " - any local process can call this server");
  }

  /** Largest request body accepted. AI clients send a call's JSON; 8 MB is far beyond that. */
  private static final int MAX_BODY = 8 * 1024 * 1024;

  /** Bind to the first free port in base..base+9. Returns 0 when none of them could be bound. */
  public int start() {
    int base = Common.basePort();
    for (int p = base; p < base + Common.PORT_COUNT; p++) {
      try {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 32);
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
          Thread t = new Thread(r, "MitaTra-http-" + n.incrementAndGet());
          t.setDaemon(true);
          return t;
        });
        s.setExecutor(pool);
        s.createContext("/", this::handle);
        s.start();
        this.server = s;
        this.port = p;
        return p;
      } catch (BindException taken) {
        // next port
      } catch (IOException e) {
        Log.error("cannot bind port " + p, e);
      }
    }
    return 0;
  }

  public void stop() {
    if (server != null) { server.stop(0); server = null; }
    if (pool != null) pool.shutdownNow();
  }

  // ---- HTTP ----

  private void handle(HttpExchange ex) throws IOException {
    try {
      // DNS rebinding: a browser tab could name-resolve a hostile page to 127.0.0.1 and POST
      // here. The MCP CLI clients send no Origin at all; browsers always send one. Origins
      // naming our own loopback are fine; anything else is refused.
      String origin = ex.getRequestHeaders().getFirst("Origin");
      if (origin != null && !origin.isEmpty() && !origin.equals("null")) {
        String host = null;
        try { host = URI.create(origin).getHost(); } catch (IllegalArgumentException ignored) {}
        if (host == null || (!host.equals("localhost") && !host.equals("127.0.0.1") && !host.equals("[::1]"))) {
          send(ex, 403, "text/plain", "origin not allowed");
          return;
        }
      }
      // Token before the path: no route is named to an unauthenticated caller.
      if (!authorized(ex)) {
        logRejected(ex);
        send(ex, 403, "text/plain",
          "missing or wrong token: send 'Authorization: Bearer <token>' (see " + Common.tokenFile() + ")");
        return;
      }
      String path = ex.getRequestURI().getPath();
      while (path.endsWith("/") && path.length() > 0) path = path.substring(0, path.length() - 1);
      if (!path.equals("/mcp") && !path.isEmpty()) { send(ex, 404, "text/plain", "use /mcp"); return; }

      String method = ex.getRequestMethod().toUpperCase();
      if (method.equals("GET")) {
        // No server-initiated messages (no SSE support).
        ex.getResponseHeaders().add("Allow", "POST, DELETE");
        send(ex, 405, "text/plain", "POST JSON-RPC to /mcp");
        return;
      }
      if (method.equals("DELETE")) { send(ex, 200, null, null); return; }
      if (!method.equals("POST")) { send(ex, 405, "text/plain", "POST only"); return; }

      byte[] body = readBody(ex.getRequestBody());
      if (body == null) { send(ex, 413, "text/plain", "Payload Too Large"); return; }
      Object req;
      try {
        req = Json.parse(new String(body, StandardCharsets.UTF_8));
      } catch (IllegalArgumentException e) {
        send(ex, 400, "application/json", Json.write(error(null, -32700, "Parse error: " + e.getMessage())));
        return;
      }
      Object resp;
      if (req instanceof List) {
        List<Object> out = new ArrayList<>();
        for (Object item : Json.list(req)) {
          Map<String, Object> r = dispatch(Json.map(item), ex);
          if (r != null) out.add(r);
        }
        resp = out.isEmpty() ? null : out;
      } else {
        resp = dispatch(Json.map(req), ex);
      }
      if (resp == null) send(ex, 202, null, null);
      else send(ex, 200, "application/json", Json.write(resp));
    } catch (Throwable t) {
      Log.error("request failed", t);
      try { send(ex, 500, "text/plain", String.valueOf(t)); } catch (IOException ignored) {}
    } finally {
      ex.close();
    }
  }

  /** The body up to MAX_BODY, or null when it is larger. */
  private static byte[] readBody(InputStream in) throws IOException {
    byte[] b = in.readNBytes(MAX_BODY + 1);
    return b.length > MAX_BODY ? null : b;
  }

  private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
    byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
  }

  /** True when the request carries the expected bearer token, or when none is configured. */
  private boolean authorized(HttpExchange ex) {
    if (token == null) return true;
    String h = ex.getRequestHeaders().getFirst("Authorization");
    if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
    return MessageDigest.isEqual(
      h.substring(7).trim().getBytes(StandardCharsets.UTF_8),
      token.getBytes(StandardCharsets.UTF_8));
  }

  private long lastRejectLog;
  private int rejects;

  /** Rate-limited: a client retrying in a loop must not flood the log. */
  private synchronized void logRejected(HttpExchange ex) {
    rejects++;
    long now = System.currentTimeMillis();
    if (now - lastRejectLog < 10_000) return;
    String ua = ex.getRequestHeaders().getFirst("User-Agent");
    Log.write("rejected " + rejects + " request(s) without a valid token from '"
      + (ua == null ? "unknown client" : ua) + "'");
    rejects = 0;
    lastRejectLog = now;
  }

  // ---- JSON-RPC ----

  private static Map<String, Object> result(Object id, Object res) {
    return Json.obj("jsonrpc", "2.0", "id", id, "result", res);
  }

  private static Map<String, Object> error(Object id, int code, String msg) {
    return Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", code, "message", msg));
  }

  /** Returns the response message, or null for a notification. */
  private Map<String, Object> dispatch(Map<String, Object> msg, HttpExchange ex) {
    if (msg == null) return error(null, -32600, "Invalid request");
    Object id = msg.get("id");
    String method = Json.str(msg, "method");
    boolean notification = !msg.containsKey("id");
    if (method == null) return null;
    Map<String, Object> params = Json.map(msg.get("params"));
    if (params == null) params = Json.obj();
    try {
      switch (method) {
        case "initialize": {
          String v = Json.str(params, "protocolVersion");
          String pv = PROTOCOLS.contains(v) ? v : PROTOCOLS.get(0);
          ex.getResponseHeaders().set("Mcp-Session-Id", UUID.randomUUID().toString().replace("-", ""));
          return result(id, Json.obj("protocolVersion", pv,
            "capabilities", Json.obj("tools", Json.obj("listChanged", false)),
            "serverInfo", Json.obj("name", ToolCatalog.SERVER_NAME, "version", Common.VERSION),
            "instructions",
              "Drives Android Studio through the MitaTra plugin: Gradle sync and builds (follow the log while they run), "
            + "build errors, run configurations, the debugger (Java/Kotlin and native LLDB), devices via adb and "
            + "logcat, open files and unsaved editors. Start with studio_info. Several AI sessions may share these "
            + "tools: call claim_project (project=<name>, owner=<your task>) first and pass project and the returned "
            + "lease on every call; a project claimed by another session answers 'In use'. Release it with "
            + "release_project when done. No call waits longer than 50 s (timeout_seconds is capped at 50): long work "
            + "(build, sync, run, debug_wait, open_project, launch_studio, adb) then answers 'Still running after "
            + "50 s' while the IDE or process keeps going - call build_wait / debug_wait / adb job=<n> again. If "
            + "Android Studio is not running, launch_studio starts it. Anything without a dedicated tool: actions "
            + "(any IDE action by id) and adb (any adb command). Licensed from plugin-vendor.example: 30 days' free trial, then "
            + "a key (license_status shows the state and the link to buy, license_install installs a key)."));
        }
        case "ping": return result(id, Json.obj());
        case "tools/list": return result(id, Json.obj("tools", ToolCatalog.list()));
        case "tools/call": {
          String name = Json.str(params, "name");
          Map<String, Object> args = Json.map(params.get("arguments"));
          if (args == null) args = Json.obj();
          Log.write("call " + name + " " + abbreviate(Json.write(args), 300));
          // License tools first: while locked they are the only thing answered, so a key can
          // always be installed regardless of the current state.
          if (Licensing.isLicenseTool(name)) {
            Licensing.Result r = Licensing.call(name, args);
            return result(id, toolContent(r.text(), r.isError()));
          }
          String refusal = Licensing.refusal(Log::write);
          if (refusal != null) {
            Log.write(name + " refused: " + refusal);
            return result(id, toolContent(refusal, true));
          }
          try {
            return result(id, toolContent(tools.routeAndCall(name, args), false));
          } catch (Throwable e) {
            String m = e.getMessage() == null ? e.toString() : e.getMessage();
            Log.write(name + " failed: " + m);
            return result(id, toolContent(Json.obj("error", m), true));
          }
        }
        default:
          if (method.startsWith("notifications/")) return null;
          return notification ? null : error(id, -32601, "Method not found: " + method);
      }
    } catch (Throwable t) {
      return notification ? null : error(id, -32603, String.valueOf(t.getMessage()));
    }
  }

  /** The log shows what was asked without a request's arguments filling the file. */
  static String abbreviate(String s, int max) {
    return s.length() <= max ? s : s.substring(0, max) + "...";
  }

  /** Tools answer in MCP's content format; errors answer with isError instead of a JSON-RPC error,
   *  which clients hand to the model as a failure it can react to rather than as a dead connection. */
  private static Map<String, Object> toolContent(Object value, boolean isError) {
    String text = value instanceof String ? (String) value : Json.pretty(value);
    return Json.obj(
      "content", Json.arr(Json.obj("type", "text", "text", text)),
      "isError", isError);
  }
}

/*
 * Bridges JSON-RPC lines on stdin to the IDE plugin's local HTTP endpoint and writes one response
 * line per request to stdout. main resolves the port and IDE install directory, then hands each
 * line to a pooled thread that parses it and routes single messages or batches through handle.
 * handle answers initialize, ping and tools/list locally, runs license tools and launch_studio
 * in-process, and forwards all other tool calls with their timeouts capped. The shared state is
 * the port, the install path and the one stdout stream, whose writes are serialized.
 */
package mitatra;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * stdio bridge for MCP clients that want a command they can spawn. It forwards
 * tools/call to the running MitaTra plugin and answers "initialize", "ping" and
 * "tools/list" itself, so the command works even while no IDE is open.
 */
public final class StdioBridge {

  /** Protocol versions this bridge speaks, newest first. */
  private static final List<String> PROTOCOLS = Arrays.asList("2025-06-18", "2025-03-26", "2024-11-05");

  /**
   * Opened directly on the process's stdout descriptor when the class loads, so the later
   * System.setOut redirect does not affect it; autoflush is on and the encoding is UTF-8.
   */
  private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
  private static int port;
  private static Path studioHome;

  public static void main(String[] args) throws Exception {
    // The license command runs before stdout is redirected, so it writes to the real stdout and
    // exits with its own status.
    int license = Arrays.asList(args).indexOf("--license");
    if (license >= 0) {
      System.exit(Licensing.cli(Arrays.asList(args).subList(license + 1, args.length), System.out));
    }
    // From here on, stray System.out prints go to stderr; only send writes to stdout, through OUT.
    System.setOut(System.err);   // anything stray must never reach the protocol
    port = Common.basePort();
    // Reads flags as name and value pairs; a flag in the last position has no value and is
    // ignored, and a port that is not a number throws here.
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
      else if (args[i].equals("--studio")) studioHome = Paths.get(args[i + 1]);
    }
    // The Android Studio install: --studio, MITATRA_STUDIO, or the parent of the running Java home.
    if (studioHome == null) {
      // A blank MITATRA_STUDIO is ignored; the fallback takes the parent directory of the running
      // Java home.
      String env = System.getenv("MITATRA_STUDIO");
      if (env != null && !env.isBlank()) studioHome = Paths.get(env);
      else studioHome = Paths.get(System.getProperty("java.home")).getParent();
    }
    // Self-test is recognized only as the first argument and exits with that test's status.
    if (args.length > 0 && args[0].equals("--selftest")) System.exit(selfTest());

    // Commands run concurrently so a long build_wait does not block the next
    // question. responses may leave here in any order; ids make that fine.
    ExecutorService pool = Executors.newCachedThreadPool(r -> {
      // Daemon threads do not keep the JVM alive after main returns.
      Thread t = new Thread(r, "MitaTra-bridge");
      t.setDaemon(true);
      return t;
    });
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    // Reads until stdin closes, which is how the client ends the session.
    while ((line = in.readLine()) != null) {
      if (line.isBlank()) continue;
      final String message = line;
      // Each line is handled on its own thread, so a slow forwarded call does not hold up later
      // lines.
      pool.submit(() -> handleLine(message));
    }
    // Gives in-flight calls up to 30 seconds to finish and write their responses before main
    // returns.
    pool.shutdown();
    pool.awaitTermination(30, TimeUnit.SECONDS);
  }

  /** stdout is one JSON-RPC message per line and nothing else. */
  private static void send(Object message) {
    String json = Json.write(message);
    // Locking OUT keeps each message on a single whole line when several threads answer at once.
    synchronized (OUT) {
      OUT.print(json);
      OUT.print('\n');
      OUT.flush();
    }
  }

  private static void handleLine(String line) {
    Object parsed;
    try {
      parsed = Json.parse(line);
    } catch (IllegalArgumentException e) {
      // A line that will not parse gets a parse error with a null id, because its id cannot be
      // read.
      send(Json.obj("jsonrpc", "2.0", "id", null, "error",
          Json.obj("code", -32700, "message", "Parse error: " + e.getMessage())));
      return;
    }
    // A JSON array is a batch: its items are handled in order on this one thread, and their
    // responses go out as a single array. When every item is a notification, nothing is sent.
    if (parsed instanceof List) {
      List<Object> responses = new ArrayList<>();
      for (Object item : Json.list(parsed)) {
        Map<String, Object> response = handle(Json.map(item));
        if (response != null) responses.add(response);
      }
      if (!responses.isEmpty()) send(responses);
      return;
    }
    Map<String, Object> response = handle(Json.map(parsed));
    if (response != null) send(response);
  }

  /** Returns the response, or null for notifications and messages without a method. */
  private static Map<String, Object> handle(Map<String, Object> message) {
    // A message that is not an object reaches here as null and gets an invalid request error.
    if (message == null) {
      return Json.obj("jsonrpc", "2.0", "id", null, "error", Json.obj("code", -32600, "message", "Invalid request"));
    }
    Object id = message.get("id");
    String method = Json.str(message, "method");
    // Messages without a method, such as replies from the client, get no answer.
    if (method == null) return null;
    // Presence of the key decides this, so an explicit null id is still answered as a request.
    if (!message.containsKey("id")) return null;   // a notification

    Map<String, Object> params = Json.map(message.get("params"));
    try {
      switch (method) {
        case "initialize" -> {
          String asked = Json.str(params, "protocolVersion");
          // Echoes a supported requested version, otherwise offers the newest one: "2024-11-05" is
          // echoed back, while an unknown version gets "2025-06-18".
          String version = PROTOCOLS.contains(asked) ? asked : PROTOCOLS.get(0);
          return result(id, Json.obj(
              "protocolVersion", version,
              "capabilities", Json.obj("tools", Json.obj("listChanged", false)),
              "serverInfo", Json.obj("name", ToolCatalog.SERVER_NAME, "version", Common.VERSION),
              "instructions", ToolCatalog.INSTRUCTIONS));
        }
        case "ping" -> { return result(id, Json.obj()); }
        case "tools/list" -> {
          List<Object> tools = ToolCatalog.list();
          // The launch tool is added here because only the bridge handles it.
          tools.add(ToolCatalog.launchTool());
          return result(id, Json.obj("tools", tools));
        }
        case "tools/call" -> {
          String name = Json.str(params, "name");
          // license tools answer while locked; any other call is refused first
          // with the locked message
          if (Licensing.isLicenseTool(name)) {
            // License tools are checked before the lock, so they answer even while the refusal
            // below would block every other tool.
            Licensing.Result lr = Licensing.call(name, params == null ? null : Json.map(params.get("arguments")));
            return result(id, content(lr.text(), lr.isError()));
          }
          // A non-null text means calls are refused; reasons are logged to stderr so they stay out
          // of the protocol stream.
          String locked = Licensing.refusal(msg -> System.err.println("MitaTra bridge: " + msg));
          if (locked != null) return result(id, content(locked, true));
          // launch_studio runs here because it has to work before any IDE is answering.
          if ("launch_studio".equals(name)) {
            Map<String, Object> a = Json.map(params.get("arguments"));
            return result(id, content(launch(a == null ? Json.obj() : a), false));
          }
          // Timeouts are capped before forwarding, so a wait finishes inside the bridge's own call
          // limit.
          capTimeout(params);
          return forward(id, message);
        }
        default -> {
          return Json.obj("jsonrpc", "2.0", "id", id, "error",
              Json.obj("code", -32601, "message", "Method not found: " + method));
        }
      }
    } catch (Exception e) {
      // Failures come back as a successful JSON-RPC result whose tool content has isError set,
      // rather than a JSON-RPC error object.
      return result(id, content(Json.obj("error", String.valueOf(e.getMessage())), true));
    }
  }

  /** Caps a numeric timeout_seconds at 50 (57 for instances) before the call is forwarded. */
  static void capTimeout(Map<String, Object> params) {
    Map<String, Object> args = params == null ? null : Json.map(params.get("arguments"));
    // Only a numeric timeout_seconds is capped; a missing value or a string is left as it is.
    if (args == null || !(args.get("timeout_seconds") instanceof Number)) return;
    int cap = "instances".equals(Json.str(params, "name")) ? Waits.CALL_LIMIT_SECONDS : Waits.MAX_WAIT_SECONDS;
    // The cap is written into the arguments map; for example, a build_wait with 120 seconds gets
    // MAX_WAIT_SECONDS.
    if (((Number) args.get("timeout_seconds")).intValue() > cap) args.put("timeout_seconds", cap);
  }

  private static Map<String, Object> result(Object id, Object result) {
    return Json.obj("jsonrpc", "2.0", "id", id, "result", result);
  }

  private static Map<String, Object> content(Object payload, boolean isError) {
    // Strings are sent as they are; any other payload is written as pretty-printed JSON text.
    return Json.obj("content", Json.arr(Json.obj("type", "text",
            "text", payload instanceof String ? (String) payload : Json.pretty(payload))),
        "isError", isError);
  }

  private static Map<String, Object> forward(Object id, Map<String, Object> message) {
    try {
      // The whole message goes to the plugin with the bridge's token, waiting at most
      // CALL_LIMIT_SECONDS.
      Map<String, Object> response = Common.post(port, Common.loadToken(), message, Duration.ofSeconds(Waits.CALL_LIMIT_SECONDS));
      if (response == null) return result(id, content(Json.obj("error", "Empty reply from Android Studio"), true));
      // The caller's id is put back on the reply so it matches the request the client sent.
      response.put("id", id);
      return response;
    } catch (ConnectException | HttpConnectTimeoutException e) {
      // A refused or timed-out connection means nothing is listening on the port.
      return result(id, content(Json.obj("error",
          "Android Studio is not running with the MitaTra plugin (nothing on port " + port
              + "). Start it with launch_studio, or ask the user to open Android Studio."), true));
    } catch (Exception e) {
      // Exceptions without a message fall back to their toString.
      String text = e.getMessage() == null ? e.toString() : e.getMessage();
      // A 403 in the text points to a token mismatch, so the reply names the token file.
      if (text.contains("403"))
        text += " - the token in " + Common.tokenFile() + " does not match the one Android Studio loaded at startup; restart Android Studio.";
      return result(id, content(Json.obj("error", "MitaTra call failed: " + text), true));
    }
  }

  /** Is the IDE plugin answering? */
  private static boolean alive() {
    try {
      // Any failure, including no listener or a bad token, counts as not alive; the ping waits at
      // most 3 seconds.
      Map<String, Object> reply = Common.post(port, Common.loadToken(),
          Json.obj("jsonrpc", "2.0", "id", 1, "method", "ping"), Duration.ofSeconds(3));
      return reply != null && reply.get("result") != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Starts Android Studio unless its plugin already answers (then it only opens
   * project_path, if given), and waits up to the timeout for the plugin to answer.
   */
  private static Object launch(Map<String, Object> a) throws Exception {
    String project = Json.str(a, "project_path");
    // When the plugin already answers, nothing is started; with a project path, only open_project
    // is forwarded.
    if (alive()) {
      if (project != null) {
        Object opened = Common.callTool(port, Common.loadToken(), "open_project",
            Json.obj("path", project, "timeout_seconds", Waits.seconds(a.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS)),
            Duration.ofSeconds(Waits.CALL_LIMIT_SECONDS));
        return Json.obj("already_running", true, "open_project", opened);
      }
      return Json.obj("already_running", true, "port", port);
    }

    // The Windows launcher is tried first, then the shell script.
    Path exe = studioHome.resolve("bin").resolve("studio64.exe");
    if (!Files.isRegularFile(exe)) exe = studioHome.resolve("bin").resolve("studio.sh");
    if (!Files.isRegularFile(exe))
      throw new IllegalStateException("Android Studio not found under " + studioHome + "; pass --studio or set MITATRA_STUDIO.");

    List<String> cmd = new ArrayList<>();
    cmd.add(exe.toAbsolutePath().toString());
    if (project != null) cmd.add(project);
    // Output is merged and discarded, and the process is not waited on, so the IDE keeps running
    // on its own.
    new ProcessBuilder(cmd).directory(studioHome.toFile()).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

    // The wait is kept between 5 seconds and MAX_WAIT_SECONDS.
    int limit = Waits.clamp(Json.num(a, "timeout_seconds", Waits.MAX_WAIT_SECONDS), 5, Waits.MAX_WAIT_SECONDS);
    Waits.Deadline wait = new Waits.Deadline(limit);
    while (!wait.expired()) {
      // Sleeps at most a second, and no longer than the time left, so the last check does not
      // overshoot; with 400 ms left it sleeps 400 ms.
      Thread.sleep(Math.min(1000, Math.max(1, wait.leftMillis())));
      if (alive())
        return Json.obj("started", true, "port", port,
            "note", "MitaTra is answering. Projects may still be loading: check studio_info.");
    }
    // The IDE process was started, but the plugin has not answered yet; ready false tells the two
    // states apart.
    return Json.obj("started", true, "ready", false,
        "note", Waits.stillRunning(limit, "Android Studio is starting but MitaTra is not answering yet "
            + "(first start, a dialog, or the plugin is not installed). Call studio_info in a moment to "
            + "check; don't call launch_studio again unless studio_info still finds nothing after a "
            + "minute or two."));
  }

  private static int selfTest() {
    // Reports whether a token is loaded without printing it.
    System.err.println("MitaTra bridge " + Common.VERSION + ", port " + port + ", token "
        + (Common.loadToken() == null ? "off" : "on") + ", studio " + studioHome);
    // Adds one for the launch tool, which only the bridge provides.
    System.err.println("tools: " + (ToolCatalog.list().size() + 1));
    // Exit status 2 means no answer on the port, 1 means the studio_info call failed, and 0 means
    // success.
    if (!alive()) {
      System.err.println("Android Studio not answering on port " + port);
      return 2;
    }
    try {
      Object info = Common.callTool(port, Common.loadToken(), "studio_info", Json.obj(), Duration.ofSeconds(10));
      System.err.println(Json.pretty(info));
      System.err.println("SELFTEST OK");
      return 0;
    } catch (Exception e) {
      System.err.println("SELFTEST FAILED: " + e.getMessage());
      return 1;
    }
  }
}

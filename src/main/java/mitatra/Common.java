package mitatra;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Shared plugin constants and the outbound MCP client that forwards a request to one instance's
 * HTTP server.
 */
public final class Common {

    public static final String VERSION = "0.2.0";

    /** Port range searched for a free port. */
    public static final int BASE_PORT = 8790;
    public static final int PORT_COUNT = 10;

    private Common() {}

    /** Base of our port range; MITATRA_PORT overrides. */
    public static int basePort() {
        String e = System.getenv("MITATRA_PORT");
        try {
            return e == null || e.isBlank() ? BASE_PORT : Integer.parseInt(e.trim());
        } catch (NumberFormatException ex) {
            return BASE_PORT;
        }
    }

    public static Path tokenFile() {
        String home = System.getenv("APPDATA");
        return (home != null ? Paths.get(home) : Paths.get(System.getProperty("user.home"), ".config"))
                .resolve("MitaTra").resolve("token.txt");
    }

    /** MITATRA_TOKEN overrides, then the token file; null when neither gives a token. */
    public static String loadToken() {
        String e = System.getenv("MITATRA_TOKEN");
        if (e != null && !e.isBlank()) return e.trim();
        try {
            Path p = tokenFile();
            if (!Files.isRegularFile(p)) return null;
            String t = Files.readString(p, StandardCharsets.UTF_8).trim();
            return t.isEmpty() ? null : t;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * POST one JSON-RPC message to an instance. Returns the parsed JSON-RPC reply, null for a 202
     * or empty body, and throws on transport or HTTP errors.
     */
    public static Map<String, Object> post(int port, String token, Object msg, Duration timeout)
            throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(msg), StandardCharsets.UTF_8));
        if (token != null) b.header("Authorization", "Bearer " + token);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (r.statusCode() == 202 || r.body().isEmpty()) return null;
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + ": " + r.body());
        return Json.map(Json.parse(r.body()));
    }

    /** tools/call against one instance; returns the tool result with error results thrown. */
    public static Object callTool(int port, String token, String tool, Map<String, Object> args, Duration timeout)
            throws Exception {
        Map<String, Object> req = Json.obj("jsonrpc", "2.0", "id", 1, "method", "tools/call",
                "params", Json.obj("name", tool, "arguments", args));
        Map<String, Object> resp = post(port, token, req, timeout);
        if (resp == null) throw new IOException("port " + port + ": empty reply");
        if (resp.get("error") != null) {
            throw new IllegalStateException("port " + port + ": "
                    + Json.str(Json.map(resp.get("error")), "message"));
        }
        Map<String, Object> result = Json.map(resp.get("result"));
        StringBuilder sb = new StringBuilder();
        List<Object> content = result == null ? null : Json.list(result.get("content"));
        if (content != null) {
            for (Object blk : content) {
                String text = Json.str(Json.map(blk), "text");
                if (text != null) sb.append(sb.length() > 0 ? "\n" : "").append(text);
            }
        }
        Object data;
        try {
            data = Json.parse(sb.toString());
        } catch (IllegalArgumentException ignored) {
            data = sb.toString(); // non-JSON tool output passes through as a plain string
        }
        if (result != null && Boolean.TRUE.equals(result.get("isError"))) {
            Map<String, Object> err = Json.map(data);
            throw new IllegalStateException(err != null && err.get("error") != null
                    ? Json.str(err, "error") : sb.toString());
        }
        return data;
    }
}

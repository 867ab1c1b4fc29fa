/*
 * Drives the MCP HTTP endpoint of the shared host directly with java.net.http. It covers protocol
 * negotiation in initialize, the tool schemas from tools/list, the handling of notifications,
 * batches and errors, and the path, method and Origin checks. It also covers a bearer token read
 * from the token file and two tools the plug-in answers itself. Raw requests go through http so
 * status codes and headers can be checked, and Host.rpc is used where only the JSON reply matters.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The MCP transport as the stand-in host starts the plug-in. */
class McpServerTest {
    /**
     * One client serves every request in the class.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Headers are passed as name and value in turn; a null body sends no body, as the GET check
     * needs.
     */
    static HttpResponse<String> http(int port, String method, String path, String body, String... headers)
            throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> rpc(String method, Object params) {
        // Every request carries id 7; each POST holds one request, or a batch with one request, so
        // replies never need telling apart.
        return Json.obj("jsonrpc", "2.0", "id", 7, "method", method, "params", params);
    }

    @Test
    void initializeChoosesTheProtocolAndOpensASession() throws Exception {
        int port = Host.port();
        HttpResponse<String> r = http(port, "POST", "/mcp",
                Json.write(rpc("initialize", Json.obj("protocolVersion", "2025-03-26"))));
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Mcp-Session-Id").isPresent());
        // The body is a JSON-RPC envelope, and the negotiated version sits under result.
        Map<String, Object> result = Json.map(Json.map(Json.parse(r.body())).get("result"));
        assertEquals("2025-03-26", result.get("protocolVersion"));
        // A version the server does not know is not refused: the reply names the server's own
        // choice instead.
        Map<String, Object> unknown = Host.rpc(rpc("initialize", Json.obj("protocolVersion", "1999-01-01")));
        assertEquals("2025-06-18", Json.str(Json.map(unknown.get("result")), "protocolVersion"));
        assertEquals(Json.obj(), Host.rpc(rpc("ping", null)).get("result"));
    }

    @Test
    void toolsListHasEverySchemaWithProjectAndLeaseWhereTheyApply() throws Exception {
        List<Object> tools = Json.list(Json.map(Host.rpc(rpc("tools/list", null)).get("result")).get("tools"));
        Map<String, Map<String, Object>> props = new HashMap<>();
        // Every tool must carry a description; the map keyed by tool name keeps only each schema's
        // properties for the checks below.
        for (Object t : tools) {
            Map<String, Object> tool = Json.map(t);
            assertNotNull(tool.get("description"));
            props.put(Json.str(tool, "name"), Json.map(Json.map(tool.get("inputSchema")).get("properties")));
        }
        assertTrue(props.keySet().containsAll(List.of("studio_info", "build", "debug_state", "adb",
                "license_status", "license_install")));
        // props.get gives null for a tool missing from the list, so these lines also require
        // build, studio_info, claim_project, devices and license_status to be listed.
        assertTrue(props.get("build").containsKey("project") && props.get("build").containsKey("lease"));
        assertTrue(props.get("studio_info").containsKey("project"));
        assertFalse(props.get("studio_info").containsKey("lease"));
        assertTrue(props.get("claim_project").containsKey("lease"));
        assertFalse(props.get("devices").containsKey("project"));
        assertFalse(props.get("license_status").containsKey("project"));
    }

    @Test
    void transportAnswersNotificationsBatchesAndBadRequests() throws Exception {
        int port = Host.port();
        String note = Json.write(Json.obj("jsonrpc", "2.0", "method", "notifications/initialized"));
        // A notification has no id, so nothing is answered and the status is 202.
        assertEquals(202, http(port, "POST", "/mcp", note).statusCode());
        // In a batch of a ping and a notification only the ping is answered, so the reply array
        // has one element.
        HttpResponse<String> batch = http(port, "POST", "/mcp", "[" + Json.write(rpc("ping", null)) + "," + note + "]");
        assertEquals(1, Json.list(Json.parse(batch.body())).size());
        // Truncated JSON is a parse error: HTTP 400 with JSON-RPC code -32700; JSON numbers come
        // back as Long, hence the L.
        HttpResponse<String> bad = http(port, "POST", "/mcp", "{\"jsonrpc\":");
        assertEquals(400, bad.statusCode());
        assertEquals(-32700L, Json.map(Json.map(Json.parse(bad.body())).get("error")).get("code"));
        // An unknown method is answered normally over HTTP, with an error whose code is -32601.
        assertEquals(-32601L, Json.map(Host.rpc(rpc("no/such", null)).get("error")).get("code"));
        assertEquals(405, http(port, "GET", "/mcp", null).statusCode());
        assertEquals(404, http(port, "POST", "/other", Json.write(rpc("ping", null))).statusCode());
        // A request whose Origin header names a foreign site is refused with 403, while a
        // localhost origin with a port passes.
        assertEquals(403, http(port, "POST", "/mcp", Json.write(rpc("ping", null)), "Origin", "http://evil.example").statusCode());
        assertEquals(200, http(port, "POST", "/mcp", Json.write(rpc("ping", null)), "Origin", "http://localhost:3000").statusCode());
    }

    @Test
    void aConfiguredTokenMustBeSent() throws Exception {
        Host.port();
        Path file = Common.tokenFile();
        Files.createDirectories(file.getParent());
        // The token file is written before this second server is created and started; start()
        // returns the port it listens on.
        Files.writeString(file, "s3cret\n");
        McpServer server = new McpServer(new Tools());
        try {
            int port = server.start();
            String ping = Json.write(rpc("ping", null));
            // Without an Authorization header, or with a wrong bearer value, the request is
            // refused with 403; only the token from the file passes.
            assertEquals(403, http(port, "POST", "/mcp", ping).statusCode());
            assertEquals(403, http(port, "POST", "/mcp", ping, "Authorization", "Bearer wrong").statusCode());
            assertEquals(200, http(port, "POST", "/mcp", ping, "Authorization", "Bearer s3cret").statusCode());
        } finally {
            // The server is stopped and the token file deleted even when an assertion fails, so no
            // later test finds a token configured.
            server.stop();
            Files.delete(file);
        }
    }

    @Test
    void serverLogAndLaunchStudioAnswerInsideThePlugin() throws Exception {
        // This first call puts a "call server_log" line in the log, so the second read is sure to
        // contain one.
        Host.call("server_log", "lines", 3);
        List<Object> lines = Json.list(Host.map("server_log", "lines", 5).get("lines"));
        assertTrue(lines.size() <= 5 && lines.toString().contains("call server_log"), lines.toString());
        // The host is already up, so launch_studio starts nothing and only notes that it is
        // running.
        assertTrue(Json.str(Host.map("launch_studio"), "note").contains("already running"));
    }
}

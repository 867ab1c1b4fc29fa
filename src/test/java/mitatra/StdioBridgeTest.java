/*
 * Checks the stdio bridge as a child process that speaks one JSON-RPC message per line. With no
 * host listening, it answers initialize, ping and tools/list itself. It forwards tools/call to the
 * host, keeping the caller's id while lowering timeouts. Its --selftest exit code tells whether
 * the plug-in answers. Bridge wraps the child for these and other test classes, and freePort
 * supplies a port nothing listens on.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The stdio bridge as an MCP client spawns it. */
class StdioBridgeTest {

    /** A running bridge: one JSON-RPC message a line each way. */
    static final class Bridge implements AutoCloseable {
        final Process process;
        /**
         * The PrintStream flushes on each println, so a request reaches the bridge at once instead
         * of waiting in a buffer while readLine blocks.
         */
        final PrintStream in;
        final BufferedReader out;

        Bridge(int port) throws Exception {
            this(Host.java(List.of(), "mitatra.StdioBridge", "--port", String.valueOf(port)));
        }

        Bridge(ProcessBuilder pb) throws Exception {
            // stderr is discarded so the child never blocks on a full error pipe.
            process = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /**
         * Sends one request line and reads exactly one reply line, so only requests that get a
         * reply may be sent; a notification would leave readLine waiting.
         */
        Map<String, Object> ask(Object id, String method, Object params) throws Exception {
            in.println(Json.write(Json.obj("jsonrpc", "2.0", "id", id, "method", method, "params", params)));
            return Json.map(Json.parse(out.readLine()));
        }

        /** The text of a tools/call result; isError when asked. */
        String call(String tool, Map<String, Object> args, boolean isError) throws Exception {
            // Every call uses id c1; replies are read in turn, so the ids need not differ.
            Map<String, Object> result = Json.map(ask("c1", "tools/call", Json.obj("name", tool, "arguments", args)).get("result"));
            assertEquals(isError, result.get("isError"), String.valueOf(result));
            // Returns the first content item's text, which the callers parse as JSON when the call
            // succeeded.
            return Json.str(Json.map(Json.list(result.get("content")).get(0)), "text");
        }

        @Override public void close() throws Exception {
            // Closing stdin ends the bridge's input; the bridge gets up to 10 s to exit before it
            // is killed, and the kill does nothing if it has already ended.
            in.close();
            process.waitFor(10, TimeUnit.SECONDS);
            process.destroyForcibly();
        }
    }

    static int freePort() throws Exception {
        // Port 0 lets the operating system choose a port, which is free again once the socket
        // closes, so nothing is expected to listen there.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void answersByItselfWithNoIdeRunning() throws Exception {
        try (Bridge b = new Bridge(freePort())) {
            Map<String, Object> init = b.ask(1, "initialize", Json.obj("protocolVersion", "2024-11-05"));
            assertEquals("2024-11-05", Json.str(Json.map(init.get("result")), "protocolVersion"));
            // initialize with no params gets the bridge's own version, the same one the server
            // picks for an unknown version.
            assertEquals("2025-06-18", Json.str(Json.map(b.ask(4, "initialize", null).get("result")), "protocolVersion"));
            assertEquals(Json.obj(), b.ask(2, "ping", null).get("result"));
            String tools = Json.write(b.ask(3, "tools/list", null).get("result"));
            assertTrue(tools.contains("\"launch_studio\"") && tools.contains("\"build\""));
            // With no host the bridge still answers studio_info, as an error result saying the
            // host is not running.
            assertTrue(b.call("studio_info", Json.obj(), true).contains("not running"));
        }
    }

    @Test
    void forwardsCallsWithTheCallersIdAndCapsTimeouts() throws Exception {
        try (Bridge b = new Bridge(Host.port())) {
            Map<String, Object> reply = b.ask("abc", "tools/call",
                    Json.obj("name", "server_log", "arguments", Json.obj("lines", 5, "timeout_seconds", 120)));
            assertEquals("abc", reply.get("id"));
            String log = Json.write(Host.map("server_log", "lines", 20));
            assertTrue(log.contains("timeout_seconds\\\":50"), log);
            // A request for 99 s arrives as 57, as the next log read shows.
            b.call("instances", Json.obj("timeout_seconds", 99), false);
            assertTrue(Json.write(Host.map("server_log", "lines", 20)).contains("timeout_seconds\\\":57"));
        }
    }

    @Test
    void selftestExitsZeroWhenThePluginAnswersAndTwoWhenNothingDoes() throws Exception {
        Process ok = Host.java(List.of(), "mitatra.StdioBridge", "--selftest", "--port", String.valueOf(Host.port()))
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe.
        String text = new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, ok.waitFor(), text);
        assertTrue(text.contains("SELFTEST OK") && text.contains("\"process_id\""), text);
        // Nothing answers on a free port, so this selftest must exit with 2.
        Process none = Host.java(List.of(), "mitatra.StdioBridge", "--selftest", "--port", String.valueOf(freePort()))
                .redirectErrorStream(true).start();
        none.getInputStream().readAllBytes();
        assertEquals(2, none.waitFor());
    }
}

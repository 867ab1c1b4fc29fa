/*
 * Runs the config command-line tool in a child JVM against a private config folder and checks the
 * JSON file it edits. Registering adds a server entry while keeping other keys and backing up the
 * old file, a repeat with the same arguments is reported unchanged, unregistering drops the entry,
 * and bad arguments exit with code 2.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The config tool run as its users run it, on a config folder of the test's own. */
class ClaudeConfigTest {

    /**
     * Starts the tool with APPDATA pointed at the given folder and merges stderr into stdout. All
     * output is read before waiting, so the child cannot block on a full pipe. If the exit code
     * differs, the test fails with that output as the message.
     */
    private static String run(Path appData, int exit, String... args) throws Exception {
        Process p = Host.java(List.of("APPDATA", appData.toString()), "mitatra.ClaudeConfig", args)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exit, p.waitFor(), out);
        return out;
    }

    @Test
    void registerWritesTheEntryAndUnregisterRemovesIt() throws Exception {
        Path appData = Host.folder("claude-config");
        // Seeded with an unrelated key, so the later check on theme shows the tool merges into the
        // existing JSON instead of replacing it.
        Path cfg = Host.write(appData.resolve("Claude/claude_desktop_config.json"), "{\"theme\":\"dark\"}");
        String[] register = {"--register", "--jar", "/opt/mitatra.jar", "--studio", "/opt/studio", "--java", "/usr/bin/java"};
        assertTrue(run(appData, 0, register).startsWith("updated: "));
        Map<String, Object> root = Json.map(Json.parse(Files.readString(cfg)));
        Map<String, Object> entry = Json.map(Json.map(root.get("mcpServers")).get("android-studio"));
        assertEquals("/usr/bin/java", entry.get("command"));
        assertTrue(Json.list(entry.get("args")).containsAll(List.of("mitatra.StdioBridge", "/opt/mitatra.jar", "/opt/studio")));
        assertEquals("dark", root.get("theme"));
        // Files.list holds the directory open, so the stream is closed by try-with-resources.
        try (var files = Files.list(cfg.getParent())) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("claude_desktop_config.json.bak-")));
        }
        // Same arguments a second time: the entry already matches, so the tool reports unchanged.
        assertTrue(run(appData, 0, register).startsWith("unchanged: "));

        assertTrue(run(appData, 0, "--unregister").startsWith("updated: "));
        assertNull(Json.map(Json.map(Json.parse(Files.readString(cfg))).get("mcpServers")).get("android-studio"));
    }

    @Test
    void missingArgumentsExitTwoWithTheUsage() throws Exception {
        Path appData = Host.folder("claude-usage");
        // Only --studio is given, so --jar is missing; with no arguments at all the usage text is
        // printed; both cases exit with 2.
        assertTrue(run(appData, 2, "--register", "--studio", "/opt/studio").contains("--register needs --jar and --studio"));
        assertTrue(run(appData, 2).contains("usage:"));
    }
}

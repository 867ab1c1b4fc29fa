package mitatra;

import com.intellij.standin.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Test harness: starts the stand-in host with the plug-in once per test JVM, as the launcher does,
 * and calls the plug-in's MCP tools over HTTP.
 */
final class Host {
    static final Path WORK = Paths.get("target", "work").toAbsolutePath();
    private static int port;

    private Host() {}

    /** The plug-in's port, starting the host on first use. */
    static synchronized int port() throws Exception {
        if (port == 0) {
            Launcher.start();
            long pid = ProcessHandle.current().pid();
            for (int p = Common.basePort(); p < Common.basePort() + Common.PORT_COUNT && port == 0; p++) {
                try {
                    Map<String, Object> info = Json.map(Common.callTool(p, null, "studio_info", Json.obj(), Duration.ofSeconds(5)));
                    if (Json.num(info, "process_id", 0) == pid) port = p;
                } catch (Exception notOurs) {
                    // another process, or nothing
                }
            }
            if (port == 0) throw new IllegalStateException("the plug-in does not answer");
        }
        return port;
    }

    /** tools/call; an error result is thrown as IllegalStateException with its message. */
    static Object call(String tool, Object... kv) throws Exception {
        return Common.callTool(port(), null, tool, Json.obj(kv), Duration.ofSeconds(60));
    }

    static Map<String, Object> map(String tool, Object... kv) throws Exception {
        return Json.map(call(tool, kv));
    }

    /** The message of the error result the call answers. */
    static String error(String tool, Object... kv) throws Exception {
        try {
            call(tool, kv);
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
        throw new AssertionError(tool + " answered without an error");
    }

    /** One JSON-RPC message posted to /mcp; null for a 202. */
    static Map<String, Object> rpc(Object message) throws Exception {
        return Common.post(port(), null, message, Duration.ofSeconds(60));
    }

    /** A new, empty folder under target/work. */
    static Path folder(String name) throws IOException {
        Path dir = WORK.resolve(name);
        if (Files.exists(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        return Files.createDirectories(dir);
    }

    /** A project open in the host and claimed for the test: pass its calls through {@link #call}. */
    record Project(String name, Path dir, String lease) {
        Object call(String tool, Object... kv) throws Exception {
            Map<String, Object> args = Json.obj(kv);
            args.put("project", dir.toString());
            args.put("lease", lease);
            return Common.callTool(port(), null, tool, args, Duration.ofSeconds(60));
        }

        Map<String, Object> map(String tool, Object... kv) throws Exception {
            return Json.map(call(tool, kv));
        }

        String error(String tool, Object... kv) throws Exception {
            try {
                call(tool, kv);
            } catch (IllegalStateException e) {
                return e.getMessage();
            }
            throw new AssertionError(tool + " answered without an error");
        }
    }

    /** Opens the folder through open_project and claims it; write the project's files first. */
    static Project open(Path dir) throws Exception {
        Map<String, Object> opened = map("open_project", "path", dir.toString());
        if (!Boolean.TRUE.equals(opened.get("opened"))) throw new IllegalStateException("not opened: " + opened);
        String lease = Json.str(map("claim_project", "project", dir.toString(), "owner", "test"), "lease");
        return new Project(dir.getFileName().toString(), dir, lease);
    }

    /** Writes a file (creating its folders), executable when it is a script. */
    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        if (file.getFileName().toString().equals("gradlew") || file.toString().endsWith(".sh"))
            file.toFile().setExecutable(true);
        return file;
    }

    /** A JVM on the test class path running mainClass, with extra environment entries (k, v, ...). */
    static ProcessBuilder java(List<String> env, String mainClass, String... args) {
        List<String> cmd = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        for (int i = 0; i + 1 < env.size(); i += 2) pb.environment().put(env.get(i), env.get(i + 1));
        return pb;
    }
}

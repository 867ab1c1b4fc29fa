/*
 * Adds or removes one named MCP server entry, which launches the bridge jar, in each Claude
 * Desktop JSON config file found on the machine. main reads the flags and, for registration,
 * builds the launch entry. It then applies register or unregister to every path from
 * findConfigFiles and turns the failure count into the exit code. Both operations load the file,
 * change the mcpServers map and call save only when something changed. save leaves a timestamped
 * backup and replaces the file through a temporary copy.
 */
package mitatra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Registers the bridge in Claude Desktop's config (default name "android-studio"). Run via --register/--unregister. */
public final class ClaudeConfig {

    private static final String FILE = "claude_desktop_config.json";

    private ClaudeConfig() {}

    /** Existing Claude config files: package config(s) under LOCALAPPDATA plus the classic path when present. */
    public static List<Path> findConfigFiles() {
        String roaming = System.getenv("APPDATA");
        String local = System.getenv("LOCALAPPDATA");
        // Without APPDATA the classic location falls back to user.home/Claude.
        Path classic = Paths.get(roaming != null ? roaming : System.getProperty("user.home"),
                "Claude", FILE);
        List<Path> msix = new ArrayList<>();
        if (local != null) {
            Path packages = Paths.get(local, "Packages");
            if (Files.isDirectory(packages)) {
                // A failure while listing Packages is swallowed, so the package paths are skipped
                // and the classic path is still checked.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(packages, "Claude_*")) {
                    for (Path pkg : ds) {
                        msix.add(pkg.resolve("LocalCache").resolve("Roaming").resolve("Claude").resolve(FILE));
                    }
                } catch (IOException ignored) {
                }
            }
        }
        List<Path> out = new ArrayList<>();
        // Package paths come before the classic path, so a machine with both gets both updated.
        for (Path p : msix) if (Files.isRegularFile(p)) out.add(p);
        if (Files.isRegularFile(classic)) out.add(classic);
        if (!out.isEmpty()) return out;
        // No config file exists yet: the first package path wins when present.
        List<Path> fallback = new ArrayList<>();
        // For example, if Packages holds a Claude_ folder but no config file exists anywhere, only
        // that package path is returned; load then yields an empty object and save creates the
        // directories.
        fallback.add(msix.isEmpty() ? classic : msix.get(0));
        return fallback;
    }

    public static void main(String[] args) {
        boolean register = has(args, "--register");
        boolean unregister = has(args, "--unregister");
        if (!register && !unregister) {
            // Usage errors exit with 2, while failures on individual config files exit with 1
            // after every file has been tried.
            System.err.println("usage: --register --jar <bridge jar> --studio <dir> [--name android-studio] [--java <java.exe>]"
                    + " | --unregister [--name n]");
            System.exit(2);
        }
        // A flag given as the last argument has no value, so arg returns the default.
        String name = arg(args, "--name", ToolCatalog.SERVER_NAME);

        Map<String, Object> entry = null;
        if (register) {
            String jar = arg(args, "--jar", null);
            String studio = arg(args, "--studio", null);
            if (jar == null || studio == null) {
                System.err.println("--register needs --jar and --studio");
                System.exit(2);
            }
            // The java used by default is the runtime bundled under the Studio directory's jbr
            // folder.
            String defaultJava = Paths.get(studio, "jbr", "bin", "java.exe").toString();
            String java = arg(args, "--java", defaultJava);
            // The jar and Studio paths are stored as absolute paths so the entry does not depend
            // on the directory this command ran from.
            entry = Json.obj("command", java, "args", Json.arr(
                    "-Xmx64m", "--enable-native-access=ALL-UNNAMED", "-cp",
                    Paths.get(jar).toAbsolutePath().toString(), "mitatra.StdioBridge",
                    "--studio", Paths.get(studio).toAbsolutePath().toString()));
        }

        int failures = 0;
        for (Path cfg : findConfigFiles()) {
            try {
                // entry is non-null whenever register is true, because a missing --jar or --studio
                // has already exited.
                boolean changed = register ? register(cfg, name, entry) : unregister(cfg, name);
                System.out.println((changed ? "updated: " : "unchanged: ") + cfg);
            } catch (Exception e) {
                failures++;
                System.err.println("FAILED: " + cfg + ": " + e.getMessage());
            }
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    /** Set mcpServers[name] = entry. Returns true when the file changed. */
    static boolean register(Path cfg, String name, Map<String, Object> entry) throws IOException {
        Map<String, Object> root = load(cfg);
        Map<String, Object> servers = servers(root);
        Object current = servers.get(name);
        // Entries are compared by their serialized JSON text, so re-registering an identical entry
        // writes nothing and makes no backup.
        if (current != null && Json.write(current).equals(Json.write(entry))) return false;
        servers.put(name, entry);
        save(cfg, root);
        return true;
    }

    /** Remove mcpServers[name]. Returns true when the file changed. */
    static boolean unregister(Path cfg, String name) throws IOException {
        // A missing file means there is nothing to remove, and no file is created.
        if (!Files.isRegularFile(cfg)) return false;
        Map<String, Object> root = load(cfg);
        // Unlike register, this does not fold a nested mcpServers map, so only a top-level entry
        // is removed.
        Map<String, Object> servers = Json.map(root.get("mcpServers"));
        if (servers == null || servers.remove(name) == null) return false;
        save(cfg, root);
        return true;
    }

    private static Map<String, Object> load(Path cfg) throws IOException {
        if (!Files.isRegularFile(cfg)) return Json.obj();
        String text = Files.readString(cfg, StandardCharsets.UTF_8);
        // A leading byte-order mark is dropped before parsing.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // A blank file counts as an empty object so that register can fill it.
        if (text.isBlank()) return Json.obj();
        Map<String, Object> root = Json.map(Json.parse(text));
        // A root such as an array aborts the operation instead of being overwritten.
        if (root == null) throw new IOException("config root is not a JSON object");
        return root;
    }

    /** mcpServers map; folds a nested mcpServers.mcpServers shape back into it. */
    private static Map<String, Object> servers(Map<String, Object> root) {
        Map<String, Object> servers = Json.map(root.get("mcpServers"));
        if (servers == null) {
            servers = Json.obj();
            root.put("mcpServers", servers);
        }
        Map<String, Object> nested = Json.map(servers.get("mcpServers"));
        if (nested != null) {
            servers.remove("mcpServers");
            // putIfAbsent lets outer entries win: if both levels hold "x", the outer "x" is kept
            // and the nested one is dropped.
            for (Map.Entry<String, Object> e : nested.entrySet()) servers.putIfAbsent(e.getKey(), e.getValue());
        }
        return servers;
    }

    private static void save(Path cfg, Map<String, Object> root) throws IOException {
        // Creating the parent directory is needed for a fallback path whose Claude folder does not
        // exist yet.
        Files.createDirectories(cfg.getParent());
        if (Files.isRegularFile(cfg)) {
            // The stamp has one-second resolution, so two saves within the same second share, and
            // overwrite, one backup.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Files.copy(cfg, Paths.get(cfg + ".bak-" + stamp), StandardCopyOption.REPLACE_EXISTING);
        }
        Path tmp = Paths.get(cfg + ".tmp");
        Files.writeString(tmp, Json.pretty(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        // Writing to the .tmp file first means a failed write leaves the old config in place.
        Files.move(tmp, cfg, StandardCopyOption.REPLACE_EXISTING);
    }

    private static boolean has(String[] args, String flag) {
        for (String a : args) if (a.equals(flag)) return true;
        return false;
    }

    private static String arg(String[] args, String flag, String def) {
        // The bound i + 1 < length keeps the value lookup inside the array.
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(flag)) return args[i + 1];
        return def;
    }
}

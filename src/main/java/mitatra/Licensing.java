package mitatra;

import mcz.licensing.LicenseEnvironment;
import mcz.licensing.LicenseGate;
import mcz.licensing.LicenseKey;
import mcz.licensing.ProductLicense;
import mcz.licensing.Products;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * MitaTra's licence: the gate every tool call passes, and the license_status / license_install
 * tools that answer even while locked. Used by the plug-in and by the stdio bridge (without the
 * IDE), so nothing here touches the IDE or Log.
 */
public final class Licensing {

    private Licensing() {}

    private static final ProductLicense LICENSE = new ProductLicense(Products.MITATRA, LicenseEnvironment.DEFAULT);
    private static final LicenseGate GATE = new LicenseGate(LICENSE);
    /** The status message logged last, so a message is logged once per change. */
    private static String lastLogged;

    /** The result of a licence tool: JSON text, and whether it is an error. */
    public record Result(String text, boolean isError) {}

    public static boolean isLicenseTool(String name) {
        return "license_status".equals(name) || "license_install".equals(name);
    }

    /** Schemas of the licence tools. */
    public static List<Object> tools() {
        return Json.arr(
            ToolCatalog.tool("license_status",
                "MitaTra's licence: licensed, trial (days left) or locked, with the reason; this "
                    + "machine's id (needed to buy a machine key), the link to buy, and the installed "
                    + "key's customer, kind and expiry.",
                Json.obj()),
            ToolCatalog.tool("license_install",
                "Install a MitaTra licence key (MCZ1-...). The key is checked first: one that does not "
                    + "count for this machine is refused with the reason and not stored.",
                Json.obj("key", ToolCatalog.prop("string", "The licence key, as received (MCZ1-...)")),
                "key"));
    }

    /** Answers license_status or license_install; args may be null. */
    public static Result call(String name, Map<String, Object> args) {
        if ("license_install".equals(name)) return install(Json.str(args == null ? Json.obj() : args, "key"));
        GATE.invalidate();
        return new Result(Json.pretty(status(GATE.status())), false);
    }

    private static Result install(String key) {
        if (key == null || key.isBlank()) return error("key is required (the MCZ1-... licence key)");
        LicenseKey.Verified v = LICENSE.evaluate(key);
        if (v.key() == null) return error("key not installed: " + v.error());
        Path file = LICENSE.keyFile();
        if (file == null) return error("key not installed: no per-user directory to store it in");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, LicenseKey.canonical(key) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            return error("key not installed: cannot write " + file + ": " + e.getMessage());
        }
        GATE.invalidate();
        Map<String, Object> s = status(GATE.status());
        s.put("installed", file.toString());
        return new Result(Json.pretty(s), false);
    }

    private static Result error(String message) {
        return new Result(Json.pretty(Json.obj("error", message)), true);
    }

    private static Map<String, Object> status(ProductLicense.Status s) {
        Map<String, Object> m = Json.obj(
            "state", s.state().name().toLowerCase(Locale.ROOT),
            "message", s.message(),
            "machine_id", LICENSE.machineId(),
            "buy", ProductLicense.BUY_URL);
        LicenseKey.DecodedKey k = s.key();
        if (k != null) {
            m.put("key", Json.obj("customer", k.customer(), "kind", ProductLicense.kindName(k),
                "expires", k.expires() == null ? "never" : k.expires().toString()));
        }
        return m;
    }

    /** Null while the licence allows work, else the refusal to answer. Logs each new status message once. */
    public static String refusal(Consumer<String> log) {
        ProductLicense.Status s = GATE.status();
        synchronized (Licensing.class) {
            if (!s.message().equals(lastLogged)) {
                lastLogged = s.message();
                log.accept("licence: " + s.message());
            }
        }
        return s.allowed() ? null : s.message();
    }

    /** {@code StdioBridge --license [status | install KEY]}: prints the answer, returns the exit code. */
    public static int cli(List<String> args, PrintStream out) {
        if (args.isEmpty() || (args.size() == 1 && args.get(0).equals("status"))) {
            out.println(call("license_status", null).text());
            return 0;
        }
        if (args.size() >= 2 && args.get(0).equals("install")) {
            Result r = call("license_install", Json.obj("key", String.join(" ", args.subList(1, args.size()))));
            out.println(r.text());
            return r.isError() ? 1 : 0;
        }
        out.println("usage: StdioBridge --license [status | install KEY]");
        return 2;
    }
}

/*
 * Finds the adb executable and runs it as background jobs through one shared ProcJobs registry,
 * returning maps built with Json.obj. adbPath tries SDK directories in a fixed order and returns
 * the first one whose platform-tools folder holds adb. Every command goes through the private adb
 * helper, which puts the resolved path and an optional -s serial in front of the arguments.
 * devices and logcat wait a bounded time through exec. The adb tool can instead return a job id
 * when its wait runs out, so a later call with that id keeps waiting or cancels the run.
 */
package mitatra;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/** Device plumbing through `adb` in the Android SDK platform-tools: devices, adb, and logcat. */
public final class DeviceTools {
    /**
     * Candidates are added in priority order: the project's local.properties sdk.dir,
     * ANDROID_HOME, ANDROID_SDK_ROOT, LOCALAPPDATA/Android/Sdk, then ~/Android/Sdk. The loop
     * returns the first match, so earlier sources win. Nothing is cached, so each call searches
     * again, and it throws with every searched directory listed when none matches.
     */
    static Path adbPath(Project project) {
        List<String> sdks = new ArrayList<>();
        if (project != null && project.getBasePath() != null) {
            Path local = Paths.get(project.getBasePath(), "local.properties");
            if (Files.isRegularFile(local)) {
                Properties props = new Properties();
                // An unreadable local.properties only drops that candidate; the search carries on
                // with the environment variables.
                try (InputStream in = Files.newInputStream(local)) {
                    props.load(in);
                    String sdkDir = props.getProperty("sdk.dir");
                    if (sdkDir != null) sdks.add(sdkDir);
                } catch (IOException ignored) {}
            }
        }
        for (String key : new String[]{"ANDROID_HOME", "ANDROID_SDK_ROOT"}) {
            String v = System.getenv(key);
            if (v != null && !v.isBlank()) sdks.add(v);
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) sdks.add(Paths.get(localAppData, "Android", "Sdk").toString());
        sdks.add(Paths.get(System.getProperty("user.home"), "Android", "Sdk").toString());
        // A backslash separator means Windows, where the binary is adb.exe.
        String exe = File.separatorChar == '\\' ? "adb.exe" : "adb";
        for (String sdk : sdks) {
            Path p = Paths.get(sdk, "platform-tools", exe);
            if (Files.isRegularFile(p)) return p;
        }
        throw new IllegalStateException("adb not found. Looked in platform-tools under: "
            + String.join("; ", sdks) + ". Install 'Android SDK Platform-Tools' in the SDK Manager"
            + " or set ANDROID_HOME.");
    }

    /** Run jobs are keyed by id and held for a while, so a timed-out call can be collected later. */
    static final ProcJobs JOBS = new ProcJobs(10 * 60_000L);

    // ---------- tools ----------

    static ProcJobs.Result exec(List<String> cmd, long timeoutMillis) throws Exception {
        // logcat reads r.killed after this call as the sign that the run did not finish within
        // timeoutMillis.
        ProcJobs.Job job = JOBS.start(cmd);
        return JOBS.await(job, timeoutMillis, false);
    }

    /**
     * Example: serial "emulator-5554" and args [shell, getprop] give [<adb>, -s, emulator-5554,
     * shell, getprop]. A null or blank serial leaves out -s, so adb chooses the device itself.
     */
    private static List<String> adb(Project project, String serial, List<String> args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(adbPath(project).toString());
        if (serial != null && !serial.isBlank()) {
            cmd.add("-s");
            cmd.add(serial);
        }
        cmd.addAll(args);
        return cmd;
    }

    Object devices(Project project) throws Exception {
        // The 20 s wait covers a slow adb server start.
        ProcJobs.Result r = exec(adb(project, null, List.of("devices", "-l")), 20_000);
        List<Map<String, Object>> devices = new ArrayList<>();
        for (String line : r.out.split("\\r?\\n")) {
            line = line.trim();
            // The header line and adb's "*"-prefixed daemon messages are not devices.
            if (line.isEmpty() || line.startsWith("List of devices") || line.startsWith("*")) continue;
            String[] parts = line.split("\\s+");
            // Example: "emulator-5554 device product:sdk model:Pixel" gives serial=emulator-5554,
            // state=device, product=sdk, model=Pixel.
            Map<String, Object> d = Json.obj("serial", parts[0], "state", parts.length > 1 ? parts[1] : null);
            for (int i = 2; i < parts.length; i++) {
                int colon = parts[i].indexOf(':');
                // Tokens with no colon, or with a colon as the first character, are skipped.
                if (colon > 0) d.put(parts[i].substring(0, colon), parts[i].substring(colon + 1));
            }
            devices.add(d);
        }
        // Devices parsed from stdout are still returned when adb exits non-zero; stderr is then
        // shown as error.
        return Json.obj("adb", adbPath(project).toString(), "devices", devices,
            "error", r.exit == 0 ? null : r.err.trim());
    }

    Object adb(Project project, Map<String, Object> a) throws Exception {
        // There are two modes. A numeric job continues or cancels an earlier run; otherwise args
        // starts a new run. Either way the wait is timeout_seconds.
        int timeoutSec = Waits.seconds(a.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS);
        if (a.get("job") instanceof Number n) {
            // Continuation: collect or cancel a run that outlived the caller's wait above.
            int id = n.intValue();
            // When cancel is not set, or cancel returns no result, the call falls back to waiting
            // on the job again.
            ProcJobs.Result r = Json.bool(a, "cancel", false) ? JOBS.cancel(id) : null;
            if (r == null) {
                ProcJobs.Job job = JOBS.get(id);
                if (job == null) throw new IllegalArgumentException("No adb job " + id
                    + " (it was collected or cancelled already, or forgotten "
                    + (JOBS.keepMillis() * 3 / 2) / 60_000 + " minutes after it started).");
                r = JOBS.await(job, timeoutSec * 1000L, true);
            }
            return adbResult(r, timeoutSec);
        }
        List<String> args = new ArrayList<>();
        List<Object> raw = Json.list(a.get("args"));
        if (raw == null) throw new IllegalArgumentException(
            "args (array of strings) is required, e.g. [\"shell\",\"getprop\",\"ro.product.model\"]");
        // Non-string items are stringified, so 5 becomes "5" and null becomes "null".
        for (Object o : raw) args.add(String.valueOf(o));
        ProcJobs.Job job = JOBS.start(adb(project, Json.str(a, "serial"), args));
        return adbResult(JOBS.await(job, timeoutSec * 1000L, true), timeoutSec);
    }

    static Map<String, Object> adbResult(ProcJobs.Result r, int waitedSeconds) {
        // A run still going returns its job id and partial output, so the caller can pass job back
        // to adb.
        if (r.running) {
            return Json.obj("finished", false, "job", r.job, "running_seconds", r.runningSeconds,
                "note", Waits.stillRunning(waitedSeconds,
                    "adb keeps running in the background. Call adb with job=" + r.job
                    + " to keep waiting and get its output, or job=" + r.job
                    + " cancel=true to stop it. A job not collected is stopped "
                    + JOBS.keepMillis() / 60_000 + " minutes after it started."),
                "stdout_so_far", r.out.isEmpty() ? null : clip(r.out),
                "stderr_so_far", r.err.isBlank() ? null : clip(r.err));
        }
        // stopped is only true or null.
        return Json.obj("finished", true, "exit_code", r.exit, "stopped", r.killed ? true : null,
            "stdout", clip(r.out), "stderr", r.err.isBlank() ? null : clip(r.err));
    }

    private static String clip(String s) {
        int max = 200_000;
        // Keeps the newest 200,000 chars, since the end of the output matters most. Example:
        // 250,000 chars gives "...(50000 chars cut)..." followed by the last 200,000.
        return s.length() <= max ? s : "...(" + (s.length() - max) + " chars cut)...\n" + s.substring(s.length() - max);
    }

    Object logcat(Project project, Map<String, Object> a) throws Exception {
        String serial = Json.str(a, "serial");
        // The deadline starts before any adb call, so time spent in pidof counts against the
        // dump's wait.
        Waits.Deadline dl = new Waits.Deadline(Waits.MAX_WAIT_SECONDS);
        if (Json.bool(a, "clear", false)) {
            // Clear mode returns at once and reads nothing.
            ProcJobs.Result r = exec(adb(project, serial, List.of("logcat", "-c")), 20_000);
            return Json.obj("cleared", r.exit == 0, "error", r.exit == 0 ? null : r.err.trim());
        }
        // lines goes to adb -t, the size of the dump. max_lines caps what is returned after
        // filtering.
        int lines = Ide.clamp(Json.num(a, "lines", 500), 1, 100_000);
        int max = Ide.clamp(Json.num(a, "max_lines", 200), 1, 5000);
        List<String> args = new ArrayList<>(List.of("logcat", "-d", "-v", "threadtime", "-t", Integer.toString(lines)));
        String pkg = Json.str(a, "package");
        if (pkg != null) {
            ProcJobs.Result pid = exec(adb(project, serial, List.of("shell", "pidof", pkg)), 15_000);
            String pids = pid.out.trim();
            if (pids.isEmpty()) return Json.obj("lines", List.of(), "note",
                "'" + pkg + "' is not running on the device (pidof found nothing).");
            // pidof can print several ids separated by spaces; only the first is used.
            args.add("--pid=" + pids.split("\\s+")[0]);
        }
        String tag = Json.str(a, "tag");
        String level = Json.str(a, "level", "V").toUpperCase();
        // Example: tag=MyApp level=w gives "MyApp:W *:S", which silences other tags. Without a
        // tag, level W gives "*:W", and V adds no filter.
        if (tag != null) { args.add(tag + ":" + level); args.add("*:S"); }
        else if (!level.equals("V")) args.add("*:" + level);
        ProcJobs.Result r = exec(adb(project, serial, args), dl.leftMillis());
        // A killed run means the dump used up the remaining deadline.
        if (r.killed) throw new IllegalStateException("adb logcat -d did not finish within 50 s; try fewer lines or a filter.");
        if (r.exit != 0) throw new IllegalStateException("adb logcat failed: " + r.err.trim()
            + (r.err.contains("more than one") ? " - pass serial (see devices)." : ""));
        // filter is a case-insensitive regex applied locally after the dump. matched counts every
        // hit, and count counts the returned tail.
        Pattern f = a.get("filter") == null ? null : Pattern.compile(Json.str(a, "filter"), Pattern.CASE_INSENSITIVE);
        List<String> all = new ArrayList<>();
        for (String line : r.out.split("\\r?\\n")) {
            // Buffer separator lines are dropped so they do not count toward max_lines.
            if (line.isEmpty() || line.startsWith("--------- beginning of")) continue;
            if (f == null || f.matcher(line).find()) all.add(line);
        }
        // The sublist is copied so the result does not hold a view of all.
        List<String> tail = new ArrayList<>(all.subList(Math.max(0, all.size() - max), all.size()));
        return Json.obj("count", tail.size(), "matched", all.size(), "lines", tail);
    }

}

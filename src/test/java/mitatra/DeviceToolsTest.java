/*
 * Tests the device tools that work without a project: listing devices, running adb commands with a
 * timeout that turns slow ones into pollable jobs, and reading logcat narrowed by package, tag,
 * level or pattern. An Android run configuration then checks that a run passes the device check
 * and can be stopped by name. The logcat test clears the buffer first, so its counts cover only
 * the lines it causes itself.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** devices, adb, logcat and the device check of Android runs, against the adb stand-in (stubs/android-sdk). */
class DeviceToolsTest {

    /**
     * Wraps the adb tool, passing the arguments as a JSON array.
     */
    private static Map<String, Object> adb(String... args) throws Exception {
        return Host.map("adb", "args", List.of(args));
    }

    /**
     * Calls logcat with alternating key and value pairs and returns only the lines.
     */
    private static List<Object> logcat(Object... kv) throws Exception {
        return Json.list(Host.map("logcat", kv).get("lines"));
    }

    @Test
    void devicesListsTheDeviceWithItsFields() throws Exception {
        Map<String, Object> answer = Host.map("devices");
        // The adb path reported is the platform-tools binary the tool found.
        assertTrue(Json.str(answer, "adb").endsWith("platform-tools/adb"), String.valueOf(answer));
        assertEquals(Json.obj("serial", "emulator-5554", "state", "device", "product", "sdk_gphone64_x86_64",
                "model", "sdk_gphone64_x86_64", "device", "emu64x", "transport_id", "1"),
                Json.list(answer.get("devices")).get(0));
    }

    @Test
    void adbAnswersAndKeepsLongCommandsAsJobs() throws Exception {
        Map<String, Object> model = adb("shell", "getprop", "ro.product.model");
        assertEquals(0, Json.num(model, "exit_code", -1));
        assertEquals("sdk_gphone64_x86_64\n", model.get("stdout"));

        // A 30-second sleep with a one-second timeout cannot finish, so the tool returns a job id
        // and a note instead of an exit code.
        Map<String, Object> slow = Host.map("adb", "args", List.of("shell", "sleep", "30"), "timeout_seconds", 1);
        assertEquals(false, slow.get("finished"));
        assertTrue(Json.str(slow, "note").contains("Still running"), String.valueOf(slow));
        int job = Json.num(slow, "job", 0);
        // Polling a job only reports whether it has finished, without waiting out the full 30
        // seconds.
        assertNotNull(Host.map("adb", "job", job, "timeout_seconds", 1).get("finished"));
        Map<String, Object> cancelled = Host.map("adb", "job", job, "cancel", true);
        assertEquals(Json.obj("finished", true, "stopped", true),
                Json.obj("finished", cancelled.get("finished"), "stopped", cancelled.get("stopped")));
        // A cancelled job is forgotten, so asking for it again is an error.
        assertTrue(Host.error("adb", "job", job).contains("No adb job " + job));
        // With neither args nor a job, the error names the missing args.
        assertTrue(Host.error("adb").contains("args"));
    }

    @Test
    void logcatNarrowsByPackageTagLevelAndFilter() throws Exception {
        // The app is stopped first and the buffer cleared after, so only the lines written below
        // are counted and the app has no process until the start.
        adb("shell", "am", "force-stop", "com.example.game");
        assertEquals(true, Host.map("logcat", "clear", true).get("cleared"));
        adb("shell", "log", "-t", "Game", "hello");
        adb("shell", "log", "-p", "e", "-t", "Game", "boom");
        adb("shell", "log", "-p", "d", "-t", "Other", "noise");
        adb("shell", "am", "start", "-n", "com.example.game/.Main");

        // The three log lines plus the two that the activity start adds make five.
        assertEquals(5, logcat().size());
        List<Object> app = logcat("package", "com.example.game");
        // Narrowing by package keeps one line, the launch line.
        assertEquals(1, app.size());
        assertTrue(app.get(0).toString().contains("Launching activity com.example.game/.Main"), app.toString());
        assertEquals(2, logcat("tag", "Game").size());
        List<Object> errors = logcat("tag", "Game", "level", "E");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).toString().endsWith(" E Game    : boom"), errors.toString());
        // Level W keeps W and above; of all five lines only boom, at E, qualifies, so it equals
        // the tag-and-level result.
        assertEquals(errors, logcat("level", "W"));
        // filter is taken as a regular expression.
        assertTrue(logcat("filter", "start PROC \\d+:com.example.game").get(0).toString().contains("ActivityManager"));
        // A package with no running process gets a note instead of lines.
        assertTrue(Json.str(Host.map("logcat", "package", "com.example.none"), "note").contains("not running"));

        Host.map("logcat", "clear", true);
        assertEquals(List.of(), logcat());
    }

    @Test
    void androidRunPassesTheDeviceCheckAndStarts() throws Exception {
        Path dir = Host.folder("android-run");
        // The run configuration is an XML file in the .run folder; its script echoes and then
        // sleeps, so the run is still alive when it is stopped.
        Host.write(dir.resolve(".run").resolve("App.run.xml"),
                "<component name=\"ProjectRunConfigurationManager\"><configuration name=\"App\""
                + " type=\"AndroidRunConfigurationType\"><option name=\"SCRIPT_TEXT\""
                + " value=\"echo started; sleep 30\"/></configuration></component>\n");
        Host.Project p = Host.open(dir);
        Map<String, Object> run = p.map("run", "name", "App");
        assertEquals(true, run.get("started"), String.valueOf(run));
        // stop by name lists the configurations it stopped.
        assertEquals(List.of("App"), p.map("stop", "name", "App").get("stopped"));
    }
}

/*
 * Checks run configurations and runs through the plug-in. Shared shell configurations written as
 * .run XML files are listed and selected. A run reports its console tail while it runs and after
 * stop, and a run that exits at once is still reported started, with its exit code. Each test
 * writes its files before Host.open, and run_status is polled through status because output and
 * termination arrive after the tool answers.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** Run configurations, runs and their consoles (issue 3). */
class RunToolsTest {

    /** Writes a shared shell run configuration (.run/NAME.run.xml) running {@code script}. */
    static void runConfig(Path dir, String name, String script) throws Exception {
        // Only double quotes are escaped for the XML attribute, so scripts passed here must
        // contain no ampersand or angle bracket.
        Host.write(dir.resolve(".run").resolve(name + ".run.xml"),
                "<component name=\"ProjectRunConfigurationManager\">\n"
                + "  <configuration default=\"false\" name=\"" + name + "\" type=\"ShConfigurationType\">\n"
                + "    <option name=\"SCRIPT_TEXT\" value=\"" + script.replace("\"", "&quot;") + "\" />\n"
                + "  </configuration>\n</component>\n");
    }

    @Test
    void configurationsAreListedAndOneCanBeSelected() throws Exception {
        Path dir = Host.folder("run-configs");
        runConfig(dir, "Alpha", "echo a");
        runConfig(dir, "Beta", "echo b");
        Host.Project p = Host.open(dir);
        Map<String, Object> list = p.map("run_configurations");
        // Before any select action, Alpha, the first one listed, is the selected configuration.
        assertEquals("Alpha", list.get("selected"));
        List<Object> configs = Json.list(list.get("configurations"));
        assertEquals(2, configs.size());
        // Each row has exactly these four keys; the type is reported as Sh for
        // ShConfigurationType.
        assertEquals(Json.obj("name", "Beta", "type", "Sh", "selected", false, "temporary", false), configs.get(1));
        // The partial lower-case name "bet" selects Beta, and the choice holds for the next
        // listing.
        assertEquals("Beta", p.map("run_configurations", "action", "select", "name", "bet").get("selected"));
        assertEquals("Beta", p.map("run_configurations").get("selected"));
        // An unmatched name is refused, and the message lists the available names.
        assertTrue(p.error("run_configurations", "action", "select", "name", "gamma").contains("Available: Alpha, Beta"));
    }

    @Test
    void runShowsTheConsoleAndStopEndsTheProcess() throws Exception {
        Path dir = Host.folder("run-console");
        // sleep 30 keeps the process alive after its two lines, so it is still running when
        // checked and stop has something to end.
        runConfig(dir, "Hello", "echo hello; echo second; sleep 30");
        Host.Project p = Host.open(dir);
        // The name is matched regardless of case.
        Map<String, Object> run = p.map("run", "name", "hello");
        assertEquals(true, run.get("started"));
        assertEquals("run", run.get("mode"));
        List<Object> first = Json.list(run.get("console_tail"));
        // The tail may be caught after zero, one or both lines, so only the prefix of the expected
        // lines of the same length is compared; with one line caught it must equal [hello].
        assertEquals(List.of("hello", "second").subList(0, first.size()), first);

        // Waits until both lines have arrived.
        Map<String, Object> row = status(p, r -> Json.list(r.get("console_tail")).size() == 2);
        // The status row names the mode Run, whereas the run answer said run.
        assertEquals(Json.obj("name", "Hello", "running", true, "terminated", false, "mode", "Run"),
                Json.obj("name", row.get("name"), "running", row.get("running"),
                        "terminated", row.get("terminated"), "mode", row.get("mode")));
        assertEquals(List.of("hello", "second"), row.get("console_tail"));

        assertEquals(List.of("Hello"), p.map("stop").get("stopped"));
        row = status(p, r -> Boolean.TRUE.equals(r.get("terminated")));
        assertEquals(false, row.get("running"));
        // A stopped process ends with a nonzero exit code.
        assertTrue(Json.num(row, "exit_code", 0) != 0, String.valueOf(row));
    }

    @Test
    void aRunThatEndsAtOnceIsReportedStarted() throws Exception {
        Path dir = Host.folder("run-quick");
        runConfig(dir, "Quick", "echo done; exit 3");
        Host.Project p = Host.open(dir);
        // Even though the script exits before the 3 s timeout, run still reports it started.
        assertEquals(true, p.map("run", "name", "Quick", "timeout_seconds", 3).get("started"));
        Map<String, Object> row = status(p, r -> Boolean.TRUE.equals(r.get("terminated")));
        // The script's exit 3 comes back as a Long.
        assertEquals(3L, row.get("exit_code"));
        assertEquals(List.of("done"), row.get("console_tail"));
    }

    /** The first process row of run_status once {@code ready} holds (polls up to 10 s). */
    private static Map<String, Object> status(Host.Project p, Predicate<Map<String, Object>> ready) throws Exception {
        // Only the first process row is read, so each test keeps a single run in its project;
        // polling runs 50 × 200 ms, and if ready never holds, the last row read goes into the
        // error.
        Map<String, Object> row = null;
        for (int i = 0; i < 50; i++) {
            row = Json.map(Json.list(p.map("run_status").get("processes")).get(0));
            if (ready.test(row)) return row;
            Thread.sleep(200);
        }
        throw new AssertionError("run_status: " + row);
    }
}

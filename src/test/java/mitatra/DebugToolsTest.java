/*
 * Drives a real debug run end to end. A small program is compiled with debug info, registered as a
 * run configuration, started in debug mode with a line breakpoint, and held suspended there. The
 * tests then read the session state and stack, expand locals to a chosen depth, evaluate names and
 * field paths, and step over one line and resume to the end. Each suspended run is stopped in a
 * finally block, so a failed assertion does not leave the process running. A project with no
 * session checks the error text of debug_control.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Debug runs: breakpoints, stacks, variables, evaluation and stepping (issue 5). */
class DebugToolsTest {
    private static final String SOURCE = """
            package demo;

            public class Main {
                static class Point {
                    int x = 3;
                    String label = "p";
                    Point next;
                }

                public static void main(String[] args) {
                    Point p = new Point();
                    p.next = new Point();
                    int[] nums = {1, 2, 3};
                    String greeting = "hi";
                    int sum = p.x + nums.length;
                    System.out.println(greeting + " " + sum);
                }
            }
            """;
    /**
     * Must stay on the sum line of SOURCE; the expected frame text, the list of locals and the
     * stepped values all assume it.
     */
    private static final int LINE = 15;

    /** A project whose Java program is suspended at its breakpoint on line 15 of Main.java. */
    private static Host.Project suspended(String name) throws Exception {
        Path dir = Host.folder(name);
        Path src = Host.write(dir.resolve("src/demo/Main.java"), SOURCE);
        // -g keeps local variable tables in the class files, which the debugger needs to show
        // locals by name.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-g", "-d", dir.resolve("out").toString(), src.toString()));
        // The child runs on the java binary of the JVM running the tests, quoted in case its path
        // has spaces.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        RunToolsTest.runConfig(dir, "Demo", "\"" + java + "\" -cp out demo.Main");
        Host.Project p = Host.open(dir);
        p.map("breakpoints", "action", "add", "file", "src/demo/Main.java", "line", LINE);
        Map<String, Object> run = p.map("run", "mode", "debug");
        assertEquals(Json.obj("started", true, "mode", "debug"),
                Json.obj("started", run.get("started"), "mode", run.get("mode")));
        // Waits up to 30 seconds for the hit; on a miss the whole answer becomes the failure
        // message.
        Map<String, Object> hit = p.map("debug_wait", "until", "suspended", "timeout_seconds", 30);
        assertEquals(true, hit.get("reached"), String.valueOf(hit));
        return p;
    }

    /**
     * Position strings are the absolute source path, a colon, and the line number.
     */
    private static String at(Host.Project p, int line) {
        return p.dir().resolve("src/demo/Main.java") + ":" + line;
    }

    @Test
    void aDebugRunStopsAtTheBreakpointWithItsStack() throws Exception {
        Host.Project p = suspended("debug-hit");
        try {
            // Asked again while already suspended, debug_wait answers at once with the session
            // named after the run configuration and its position.
            Map<String, Object> hit = p.map("debug_wait", "until", "suspended");
            assertEquals("Demo", hit.get("session"));
            assertEquals(at(p, LINE), hit.get("position"));
            Map<String, Object> session = Json.map(Json.list(p.map("debug_state").get("sessions")).get(0));
            assertEquals("suspended", session.get("state"));
            assertEquals(true, session.get("current"));
            // Only one frame, since main is the sole method on the stack; its text gives method,
            // line, class and package.
            assertEquals(List.of(Json.obj("index", 0L, "frame", "main:15, Main (demo)", "position", at(p, LINE))),
                    session.get("stack"));
        } finally {
            p.call("stop");
        }
    }

    @Test
    void localsAreShownToTheDepthAskedAndNamesEvaluate() throws Exception {
        Host.Project p = suspended("debug-values");
        try {
            // Depth 1 expands one level: the Point local gets its fields as children, but its
            // field next, itself a Point, gets only a value and no children.
            List<Object> vars = Json.list(p.map("get_locals", "depth", 1).get("variables"));
            assertEquals(List.of("args", "p", "nums", "greeting"),
                    vars.stream().map(v -> Json.map(v).get("name")).toList());
            Map<String, Object> point = Json.map(vars.get(1));
            assertEquals("demo.Main$Point", point.get("type"));
            List<Object> fields = Json.list(point.get("children"));
            assertEquals(Json.obj("name", "x", "type", "int", "value", "3"), fields.get(0));
            assertEquals(Json.obj("name", "label", "type", "java.lang.String", "value", "\"p\""), fields.get(1));
            // An object with no toString of its own shows as class name and hash, so only the
            // prefix is fixed.
            assertTrue(Json.str(Json.map(fields.get(2)), "value").startsWith("Main$Point@"));
            assertEquals(null, Json.map(fields.get(2)).get("children"));
            // The three-element int array expands into three children.
            assertEquals(3, Json.list(Json.map(vars.get(2)).get("children")).size());

            Map<String, Object> greeting = p.map("evaluate", "expression", "greeting");
            assertEquals(Json.obj("type", "java.lang.String", "value", "\"hi\""),
                    Json.obj("type", greeting.get("type"), "value", greeting.get("value")));
            // Evaluation follows field paths through objects, not just local names.
            assertEquals("\"p\"", p.map("evaluate", "expression", "p.next.label").get("value"));
            assertTrue(p.error("evaluate", "expression", "nope").contains("Unknown variable 'nope'"));
        } finally {
            p.call("stop");
        }
    }

    @Test
    void stepOverMovesOnALineAndResumeRunsToTheEnd() throws Exception {
        Host.Project p = suspended("debug-step");
        try {
            Map<String, Object> step = p.map("debug_control", "action", "step_over");
            // Step over ends one line further down, at the println call, still suspended.
            assertEquals(Json.obj("action", "step_over", "state", "suspended", "position", at(p, LINE + 1)), step);
            // After the step the sum line has run: 3 from p.x plus 3 from nums.length.
            assertEquals("6", p.map("evaluate", "expression", "sum").get("value"));
            assertEquals("running", p.map("debug_control", "action", "resume").get("state"));
            // Once the program exits, no session is left.
            assertEquals(true, p.map("debug_wait", "until", "stopped", "timeout_seconds", 30).get("reached"));
            assertEquals(List.of(), p.map("debug_state").get("sessions"));
            Object console = null;
            // Console output may lag the end of the process, so run_status is polled up to 50
            // times, 100 ms apart, until the tail holds the printed line.
            for (int i = 0; i < 50 && (console == null || !Json.list(console).contains("hi 6")); i++, Thread.sleep(100))
                console = Json.map(Json.list(p.map("run_status").get("processes")).get(0)).get("console_tail");
            assertTrue(Json.list(console).contains("hi 6"), String.valueOf(console));
        } finally {
            p.call("stop");
        }
    }

    @Test
    void debugControlWithoutASessionSaysSo() throws Exception {
        Host.Project p = Host.open(Host.folder("debug-none"));
        // Opened on an empty folder, so there is no run and no session.
        assertTrue(p.error("debug_control", "action", "resume").contains("No debug session"));
    }
}

/*
 * Tests the Gradle tools on a project whose gradlew is a shell script that echoes its arguments
 * and prints a fixed build log. Sync and build report kind, state and a log tail. The build log
 * can be read from its end, by 0-based line cursor, by pattern or as errors only, and get_errors
 * parses compiler, Gradle, Kotlin, CMake and AAPT lines into items with tool, file and line. A
 * build started without waiting is followed with build_status and build_wait and then cancelled,
 * and only one build runs at a time.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Sync, build and what the plug-in makes of Gradle's output, with a project whose gradlew prints a build. */
class GradleToolsTest {

    /** A wrapper that fails on task "broken", hangs on "slow" and else succeeds. */
    static final String GRADLEW = """
            #!/bin/sh
            echo "args: $*"
            case "$1" in
              slow) echo "> Task :app:slow"; sleep 30 ;;
              broken)
                echo "src/main/cpp/native.cpp:12:7: error: use of undeclared identifier 'bar'" >&2
                sleep 0.3
                echo "> Task :app:compileDebugKotlin FAILED"
                echo "e: file:///src/A.kt:3:5 Unresolved reference: foo"
                echo "w: file:///src/B.kt:7:1 Variable 'y' is never used"
                echo "CMake Error at CMakeLists.txt:4 (add_library):"
                echo "ERROR: /res/layout/main.xml:9: AAPT: error: attribute android:foo not found."
                echo "* What went wrong:"
                echo "Execution failed for task ':app:compileDebugKotlin'."
                echo "* Try:"
                echo "BUILD FAILED in 2s"
                exit 1 ;;
            esac
            echo "BUILD SUCCESSFUL in 1s"
            """;

    /** A new project folder with that wrapper, opened and claimed. */
    static Host.Project project(String name) throws Exception {
        Path dir = Host.folder(name);
        Host.write(dir.resolve("gradlew"), GRADLEW);
        return Host.open(dir);
    }

    /**
     * Joins the tool field of each entry under key with single spaces, in list order; an empty
     * list gives an empty string.
     */
    private static String tools(Map<String, Object> result, String key) {
        StringBuilder sb = new StringBuilder();
        for (Object o : Json.list(result.get(key))) sb.append(Json.str(Json.map(o), "tool")).append(' ');
        return sb.toString().trim();
    }

    @Test
    void syncAndBuildReportTheirOutcomeAndParsedErrors() throws Exception {
        Host.Project p = project("gradle-build");
        // Sync runs gradlew with no task, so the script prints an empty args line and falls
        // through to success.
        Map<String, Object> sync = p.map("sync");
        assertEquals("sync", sync.get("kind"));
        assertEquals(true, sync.get("success"), String.valueOf(sync));
        assertEquals(List.of("args: ", "BUILD SUCCESSFUL in 1s"), sync.get("log_tail"));

        // tasks may be a list; arguments is one string whose words reach gradlew after the tasks,
        // as the echoed args line shows.
        Map<String, Object> build = p.map("build", "tasks", List.of("broken"), "arguments", "--offline -x lint");
        assertEquals("failed", build.get("state"));
        assertEquals("broken", build.get("tasks"));
        assertTrue(Json.list(build.get("log_tail")).contains("args: broken --offline -x lint"));
        // Five entries, led by the compiler one from the C++ line on stderr; the Kotlin warning is
        // not among the build's errors.
        assertEquals("compiler gradle kotlin cmake aapt", tools(build, "errors"));
        Map<String, Object> kotlin = Json.map(Json.list(build.get("errors")).get(2));
        assertEquals(3L, kotlin.get("line"));
        assertEquals("Unresolved reference: foo", kotlin.get("message"));
        assertEquals("Execution failed for task ':app:compileDebugKotlin'.", build.get("what_went_wrong"));
    }

    @Test
    void theBuildLogIsReadByTailCursorFilterOrErrorsAndTheErrorsWithOrWithoutWarnings() throws Exception {
        Host.Project p = project("gradle-log");
        // tasks is also accepted as a single string. The script pauses after its stderr line,
        // which lets that line reach the log ahead of the stdout lines and fixes it at index 1.
        p.map("build", "tasks", "broken");
        // The log has 11 lines: the args line, the stderr line and the nine stdout lines of the
        // failure; max_lines alone reads from the end.
        Map<String, Object> tail = p.map("get_build_log", "max_lines", 2);
        assertEquals(List.of("* Try:", "BUILD FAILED in 2s"), tail.get("lines"));
        assertEquals(11L, tail.get("total_lines"));
        // from_line is 0-based: index 2 is the failed task line, and next_line is 2 + 2 = 4, where
        // the next page starts.
        Map<String, Object> page = p.map("get_build_log", "from_line", 2, "max_lines", 2);
        assertEquals(List.of("> Task :app:compileDebugKotlin FAILED", "e: file:///src/A.kt:3:5 Unresolved reference: foo"),
                page.get("lines"));
        assertEquals(4L, page.get("next_line"));
        // The filter ignores case, so KT: finds the A.kt and B.kt lines.
        assertEquals(2, Json.list(p.map("get_build_log", "filter", "KT:").get("lines")).size());
        List<Object> errors = Json.list(p.map("get_build_log", "errors_only", true).get("lines"));
        // errors_only keeps the failure summary but drops plain output such as the args line.
        assertTrue(errors.contains("* What went wrong:") && !errors.contains("args: broken"), String.valueOf(errors));

        Map<String, Object> all = p.map("get_errors");
        // get_errors includes warnings by default, so the Kotlin warning adds a second kotlin
        // item; include_warnings=false gives the build's list again.
        assertEquals("compiler gradle kotlin kotlin cmake aapt", tools(all, "items"));
        // The file URI of the Kotlin error is reduced to its path.
        assertEquals("/src/A.kt", Json.str(Json.map(Json.list(all.get("items")).get(2)), "file"));
        assertEquals("compiler gradle kotlin cmake aapt", tools(p.map("get_errors", "include_warnings", false), "items"));
        assertNotNull(all.get("what_went_wrong"));
    }

    @Test
    void aBuildStartedWithoutWaitingIsFollowedAndCancelled() throws Exception {
        Host.Project p = project("gradle-cancel");
        // wait=false returns as soon as the build starts; the slow task then sleeps 30 seconds.
        assertEquals(true, p.map("build", "tasks", "slow", "wait", false).get("started"));
        Map<String, Object> status = p.map("build_status");
        assertEquals("build", Json.str(Json.map(status.get("running")), "kind"));
        // A second build while one runs is refused.
        assertTrue(p.error("build", "tasks", "assembleDebug").contains("already running"));
        // A one-second wait on the sleeping task times out unfinished but already shows its task
        // line.
        Map<String, Object> waiting = p.map("build_wait", "timeout_seconds", 1);
        assertEquals(false, waiting.get("finished"));
        assertTrue(Json.list(waiting.get("log_tail")).contains("> Task :app:slow"), String.valueOf(waiting));

        assertEquals(true, p.map("build_cancel").get("cancelled"));
        // After the cancel the build ends well within the wait, with state cancelled, and is no
        // longer reported as running.
        Map<String, Object> done = p.map("build_wait", "timeout_seconds", 10);
        assertEquals("cancelled", done.get("state"));
        assertFalse(p.map("build_status").containsKey("running"));
        // With nothing running, cancel reports false.
        assertEquals(false, p.map("build_cancel").get("cancelled"));
    }
}

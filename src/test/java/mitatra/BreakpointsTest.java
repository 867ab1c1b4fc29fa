/*
 * Exercises the breakpoints tool of an opened project: adding line breakpoints with a condition or
 * disabled, refusing lines that hold no code, listing them, and removing one or all. Each test
 * builds its own project folder from the same small Calc source, so breakpoints set in one test
 * are not seen by the other.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Line breakpoints (issue 3). */
class BreakpointsTest {
    /**
     * Lines of this source as the tests count them: 2 is blank, 4 holds only a comment, 5 is the
     * method header, and 6 and 7 are its two statements.
     */
    private static final String SOURCE = """
            package demo;

            class Calc {
                // adds
                int add(int a, int b) {
                    int sum = a + b;
                    return sum;
                }
            }
            """;

    private static Host.Project project(String name) throws Exception {
        Path dir = Host.folder(name);
        Host.write(dir.resolve("src/demo/Calc.java"), SOURCE);
        return Host.open(dir);
    }

    @Test
    void breakpointsAreAddedWithConditionsAndListed() throws Exception {
        Host.Project p = project("bp-add");
        // A freshly opened project lists an empty array, so the later counts start from zero.
        assertEquals(List.of(), p.map("breakpoints").get("breakpoints"));
        Map<String, Object> added = p.map("breakpoints", "action", "add", "file", "src/demo/Calc.java",
                "line", 6, "condition", "a > 1");
        assertEquals("java-line", added.get("type"));
        // The line goes in as an int but comes back through parsed JSON, where whole numbers are
        // Long, hence 6L.
        assertEquals(6L, added.get("line"));
        p.map("breakpoints", "action", "add", "file", "src/demo/Calc.java", "line", 7, "enabled", false);
        assertTrue(p.error("breakpoints", "action", "add", "file", "src/demo/Calc.java", "line", 4)
                .contains("No breakpoint can be put"));
        assertTrue(p.error("breakpoints", "action", "add", "file", "src/demo/Calc.java", "line", 2)
                .contains("No breakpoint can be put"));

        List<Object> list = Json.list(p.map("breakpoints").get("breakpoints"));
        String file = p.dir().resolve("src/demo/Calc.java").toString();
        // The listing gives absolute file paths, keeps the order of adding, and leaves out the
        // condition key where none was set.
        assertEquals(List.of(
                Json.obj("file", file, "line", 6L, "enabled", true, "condition", "a > 1", "type", "java-line"),
                Json.obj("file", file, "line", 7L, "enabled", false, "type", "java-line")), list);
    }

    @Test
    void breakpointsAreRemovedOneByOneOrAll() throws Exception {
        Host.Project p = project("bp-remove");
        for (int line : new int[] {5, 6, 7})
            p.map("breakpoints", "action", "add", "file", "src/demo/Calc.java", "line", line);
        assertEquals(1L, p.map("breakpoints", "action", "remove", "file", "src/demo/Calc.java", "line", 6)
                .get("removed"));
        List<Object> left = Json.list(p.map("breakpoints").get("breakpoints"));
        assertEquals(List.of(5L, 7L), left.stream().map(b -> Json.map(b).get("line")).toList());
        // remove_all counts what it drops: the two left after the single removal.
        assertEquals(2L, p.map("breakpoints", "action", "remove_all").get("removed"));
        assertEquals(List.of(), p.map("breakpoints").get("breakpoints"));
    }
}

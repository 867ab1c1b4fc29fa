/*
 * Checks project bookkeeping as studio_info reports it. After a sync, the entry for a claimed
 * project shows its name, holder and last Gradle result, and no debug session. open_project opens
 * a folder once, reports repeats and refuses a missing path, and close_project with the holder's
 * lease removes the entry.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** studio_info, open_project and close_project. */
class ProjectToolsTest {

    /**
     * Finds a project's entry in studio_info by exact path string; it returns null when the
     * project is not listed, which the close test waits for.
     */
    private static Map<String, Object> entry(Path dir) throws Exception {
        for (Object o : Json.list(Host.map("studio_info").get("projects")))
            if (dir.toString().equals(Json.str(Json.map(o), "path"))) return Json.map(o);
        return null;
    }

    @Test
    void studioInfoNamesTheIdeAndEachProjectsClaimGradleAndDebugger() throws Exception {
        Host.Project p = GradleToolsTest.project("info");
        p.map("sync");
        Map<String, Object> info = Host.map("studio_info");
        assertEquals("Stand-in Studio 0.2", info.get("android_studio"));
        // JSON numbers arrive as Long, so the int port is widened before comparing.
        assertEquals((long) Host.port(), info.get("port"));
        Map<String, Object> e = entry(p.dir());
        assertEquals("info", e.get("name"));
        assertEquals("test", Json.str(Json.map(e.get("in_use_by")), "owner"));
        assertTrue(Json.str(Json.map(e.get("gradle")), "last").startsWith("sync success at "), String.valueOf(e));
        assertNull(e.get("debug"), "no debug session");
    }

    @Test
    void projectsAreOpenedOnceAndClosed() throws Exception {
        Path dir = Host.folder("opened");
        Map<String, Object> first = Host.map("open_project", "path", dir.toString());
        // The project name is taken from the folder name.
        assertEquals("opened", first.get("project"));
        assertFalse(first.containsKey("already_open"));
        assertEquals(true, Host.map("open_project", "path", dir.toString()).get("already_open"));
        assertTrue(Host.error("open_project", "path", dir.resolve("nothing").toString()).contains("Not a folder"));

        String lease = Json.str(Host.map("claim_project", "project", dir.toString(), "owner", "t"), "lease");
        assertEquals("opened", Host.map("close_project", "project", dir.toString(), "lease", lease).get("closing"));
        // Closing is not finished when close_project answers, so the entry is polled for up to 50
        // × 100 ms = 5 s.
        for (int i = 0; i < 50 && entry(dir) != null; i++) Thread.sleep(100);
        assertNull(entry(dir));
    }
}

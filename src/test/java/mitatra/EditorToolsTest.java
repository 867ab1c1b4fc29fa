/*
 * Tests the editor tools against the IDE's own document layer: listing open and unsaved documents,
 * saving and reloading them, pulling disk changes in with refresh_files, finding and running IDE
 * actions, and tailing idea.log by pattern. Edits go straight to the Document the editor holds, so
 * the tools see the same unsaved state that typing leaves.
 */
package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Documents, files, actions and idea.log; an edit in the IDE is made as its editor makes it. */
class EditorToolsTest {

    /**
     * Resolves a disk path to the IDE's in-memory Document through the local virtual file system,
     * so the file must already exist on disk.
     */
    private static Document document(Path file) {
        return FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(file.toString()));
    }

    @Test
    void documentsAreListedSavedAndReloaded() throws Exception {
        Path dir = Host.folder("docs");
        Path a = Host.write(dir.resolve("src/A.kt"), "fun a() {}\n");
        Path b = Host.write(dir.resolve("B.kt"), "fun b() {}\n");
        Host.Project p = Host.open(dir);
        // The requested line is echoed back as given, even though the file has only one line.
        assertEquals(3L, p.map("open_file", "path", "src/A.kt", "line", 3).get("line"));
        document(a).setText("fun a() = 1\n");
        // B.kt is changed in memory without being opened, which is what puts it under
        // unsaved_not_open.
        document(b).setText("fun b() = 2\n");
        Map<String, Object> list = p.map("documents");
        assertEquals(List.of(Json.obj("path", a.toString(), "unsaved", true)), list.get("open"));
        assertEquals(List.of(b.toString()), list.get("unsaved_not_open"));

        // Reloading a document with unsaved changes would drop them, so it is refused unless
        // discard=true is passed.
        assertTrue(p.error("documents", "action", "reload", "path", "src/A.kt").contains("discard=true"));
        p.map("documents", "action", "save", "path", "src/A.kt");
        assertEquals("fun a() = 1\n", Files.readString(a));
        // With discard the in-memory edit is thrown away and the document shows the disk text
        // again.
        p.map("documents", "action", "reload", "path", "B.kt", "discard", true);
        assertEquals("fun b() {}\n", document(b).getText());

        document(b).setText("fun b() = 3\n");
        // A.kt was already saved, so only B.kt is written and the count is 1.
        assertEquals(1L, p.map("save_all").get("saved"));
        assertEquals("fun b() = 3\n", Files.readString(b));
        assertTrue(p.error("open_file", "path", "C.kt").contains("File not found"));
    }

    @Test
    void refreshFilesBringsDiskChangesIn() throws Exception {
        Path dir = Host.folder("refresh");
        Path a = Host.write(dir.resolve("A.kt"), "old\n");
        Host.Project p = Host.open(dir);
        p.map("open_file", "path", "A.kt");
        // A write to disk behind the IDE does not change the open document until a refresh.
        Files.writeString(a, "new\n");
        assertEquals("old\n", document(a).getText());
        assertEquals(a.toString(), p.map("refresh_files", "path", "A.kt").get("refreshed"));
        assertEquals("new\n", document(a).getText());
        Files.writeString(a, "newer\n");
        // Without a path the refresh covers the whole project folder and reports that folder.
        assertEquals(dir.toString(), p.map("refresh_files").get("refreshed"));
        assertEquals("newer\n", document(a).getText());
        assertTrue(p.error("refresh_files", "path", "gone.kt").contains("Not found"));
    }

    @Test
    void actionsAreFoundAndRunForTheProject() throws Exception {
        // Uses the Gradle test project, whose wrapper script answers the sync that the action
        // starts.
        Host.Project p = GradleToolsTest.project("actions");
        // The query words match one action by its text.
        List<Object> found = Json.list(Host.map("actions", "query", "sync gradle").get("actions"));
        assertEquals(List.of(Json.obj("id", "Android.SyncProject", "text", "Sync Project with Gradle Files")), found);
        assertEquals("actions", p.map("actions", "action", "run", "id", "Android.SyncProject").get("project"));
        Map<String, Object> sync = p.map("build_wait", "timeout_seconds", 10);
        // The sync may not be reported yet when build_wait first answers, so it is polled up to 50
        // times until a kind appears.
        for (int i = 0; i < 50 && sync.get("kind") == null; i++, Thread.sleep(100)) // until Gradle reports it
            sync = p.map("build_wait", "timeout_seconds", 10);
        assertEquals("sync", sync.get("kind"));
        assertEquals(true, sync.get("success"));

        Path file = Host.write(p.dir().resolve("A.kt"), "a\n");
        p.map("open_file", "path", "A.kt");
        document(file).setText("b\n");
        // Running the IDE's own SaveAll action writes the edited document to disk.
        p.map("actions", "action", "run", "id", "SaveAll");
        assertEquals("b\n", Files.readString(file));
        assertTrue(p.error("actions", "action", "run", "id", "NoSuchAction").contains("find ids with action=search"));
    }

    @Test
    void readLogTailsIdeaLogFiltered() throws Exception {
        Host.open(Host.folder("logged"));
        // The filter is a regular expression; since it has LOGGED in capitals and still matches
        // lines with lower-case logged, matching ignores case. At most three lines come back.
        Map<String, Object> log = Host.map("read_log", "filter", "project LOGGED claimed[ ]by", "lines", 3);
        List<Object> lines = Json.list(log.get("lines"));
        assertTrue(!lines.isEmpty() && lines.stream().allMatch(l -> l.toString().contains("logged claimed by 'test'")),
                String.valueOf(lines));
        assertTrue(Json.str(log, "path").endsWith("idea.log"));
        // lines caps the tail even without a filter.
        assertEquals(2, Json.list(Host.map("read_log", "lines", 2).get("lines")).size());
    }
}

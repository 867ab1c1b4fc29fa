/*
 * Tools for the IDE's in-memory state and UI. They list, save and reload editor documents, open
 * files at a position, refresh the virtual file system, search and run registered IDE actions, and
 * read the tail of idea.log. Each tool takes the project and an argument map and returns a
 * Json.obj map. Work that touches the UI runs through Ide.edt or Ide.edtRun, and the document
 * lookup runs inside Ide.read. A bad action or argument throws IllegalArgumentException; a state
 * that blocks the request throws IllegalStateException.
 */
package mitatra;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/** IDE in-memory state (unsaved documents) and the in-IDE versions of build-system actions. */
public final class EditorTools {
    // ---------- tools ----------

    /** Whether a document buffer has edits the build would not see. */
    Object documents(Project project, Map<String, Object> a) throws Exception {
        // list needs no path. save and reload first resolve path through DebugTools.file.
        String action = Json.str(a, "action", "list").toLowerCase(Locale.ROOT);
        FileDocumentManager fdm = FileDocumentManager.getInstance();
        if (action.equals("list")) {
            List<Map<String, Object>> open = new ArrayList<>();
            // The open files are read on the EDT, and that snapshot is also used below to tell
            // open files from closed ones.
            List<VirtualFile> openFiles = Ide.edt(() -> Arrays.asList(FileEditorManager.getInstance(project).getOpenFiles()));
            for (VirtualFile vf : openFiles)
                open.add(Json.obj("path", vf.getPath(), "unsaved", fdm.isFileModified(vf)));
            List<String> unsavedClosed = new ArrayList<>();
            for (Document d : fdm.getUnsavedDocuments()) {
                VirtualFile vf = fdm.getFile(d);
                // Unsaved documents with no open editor are listed apart, because the build would
                // miss their edits without any tab showing them.
                if (vf != null && !openFiles.contains(vf)) unsavedClosed.add(vf.getPath());
            }
            return Json.obj("open", open, "unsaved_not_open", unsavedClosed.isEmpty() ? null : unsavedClosed);
        }
        VirtualFile vf = DebugTools.file(project, Json.str(a, "path"));
        Document doc = Ide.read(() -> fdm.getDocument(vf));
        // getDocument gives null for files that are not text, such as binaries.
        if (doc == null) throw new IllegalArgumentException("Not a text document: " + vf.getPath());
        if (action.equals("save")) {
            Ide.edtRun(() -> fdm.saveDocument(doc));
            return Json.obj("saved", vf.getPath());
        }
        if (action.equals("reload")) {
            // Reload would drop in-memory edits, so it refuses unless discard=true.
            if (fdm.isDocumentUnsaved(doc) && !Json.bool(a, "discard", false))
                throw new IllegalStateException(vf.getPath() + " has unsaved edits in the IDE; pass discard=true to drop them, or save it.");
            Ide.edtRun(() -> fdm.reloadFromDisk(doc));
            return Json.obj("reloaded", vf.getPath());
        }
        throw new IllegalArgumentException("action must be list, save or reload");
    }

    Object saveAll() throws Exception {
        FileDocumentManager fdm = FileDocumentManager.getInstance();
        // The count is taken before saving, so it reports how many documents were unsaved at call
        // time.
        int n = fdm.getUnsavedDocuments().length;
        Ide.edtRun(() -> FileDocumentManager.getInstance().saveAllDocuments());
        return Json.obj("saved", n);
    }

    Object openFile(Project project, Map<String, Object> a) throws Exception {
        VirtualFile vf = DebugTools.file(project, Json.str(a, "path"));
        int line = Json.num(a, "line", 0) - 1;
        int col = Math.max(0, Json.num(a, "column", 1) - 1);
        Ide.edtRun(() -> {
            // A synchronous, non-recursive refresh lets the editor see on-disk changes before
            // navigating.
            vf.refresh(false, false);
            (line >= 0 ? new OpenFileDescriptor(project, vf, line, col) : new OpenFileDescriptor(project, vf)).navigate(true);
        });
        return Json.obj("opened", vf.getPath(), "line", line >= 0 ? line + 1 : null);
    }

    Object refresh(Project project, Map<String, Object> a) {
        String path = Json.str(a, "path");
        VirtualFile vf;
        if (path == null) {
            // With no path, the whole project base directory is refreshed.
            vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath());
        } else {
            Path p = Paths.get(path);
            if (!p.isAbsolute()) p = Paths.get(project.getBasePath()).resolve(path);
            // A relative path resolves against the base and is normalized, so "app/../build"
            // becomes <base>/build.
            vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(p.normalize());
        }
        if (vf == null) throw new IllegalArgumentException("Not found: " + (path == null ? project.getBasePath() : path));
        // The refresh is synchronous and recursive and reloads children, so files created outside
        // the IDE appear under vf.
        VfsUtil.markDirtyAndRefresh(false, true, true, vf);
        return Json.obj("refreshed", vf.getPath());
    }

    // ---------- actions: IDE-native build commands ----------

    Object actions(Project project, Map<String, Object> a) throws Exception {
        String action = Json.str(a, "action", "search").toLowerCase(Locale.ROOT);
        ActionManager am = ActionManager.getInstance();
        if (action.equals("search")) {
            String query = Json.str(a, "query", "").toLowerCase(Locale.ROOT);
            // Every word in the query must appear in "id text", ignoring case, so "build apk"
            // needs both words. A blank query matches every action up to max.
            String[] words = query.isBlank() ? new String[0] : query.split("\\s+");
            int max = Ide.clamp(Json.num(a, "max", 50), 1, 500);
            List<Map<String, Object>> found = new ArrayList<>();
            for (String id : am.getActionIdList("")) {
                // The action may be a stub, which still carries the template text used for
                // matching.
                AnAction act = am.getActionOrStub(id);
                String text = act == null ? null : act.getTemplateText();
                String haystack = (id + " " + (text == null ? "" : text)).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String w : words) if (!haystack.contains(w)) { match = false; break; }
                if (match) {
                    found.add(Json.obj("id", id, "text", text));
                    if (found.size() >= max) break;
                }
            }
            return Json.obj("actions", found);
        }
        if (!action.equals("run")) throw new IllegalArgumentException("action must be search or run");
        String id = Json.str(a, "id");
        AnAction act = id == null ? null : am.getAction(id);
        if (act == null) throw new IllegalArgumentException("No action '" + id + "'; find ids with action=search.");
        if (project == null) {
            List<Project> open = Ide.openProjects();
            // A missing project falls back to the open project only when exactly one is open;
            // otherwise it stays null.
            if (open.size() == 1) project = open.get(0);
        }
        // This copy is effectively final, as the lambda requires.
        Project target = project;
        Ide.edtRun(() -> {
            JComponent comp = null;
            if (target != null) {
                IdeFrame frame = WindowManager.getInstance().getIdeFrame(target);
                comp = frame == null ? null : frame.getComponent();
            }
            // The frame's component is tried first as the action's context, then a bare project
            // context. With no project at all, the action does not run and the call throws.
            if (comp != null) {
                ActionUtil.invokeAction(act, comp, "MitaTra", null, null);
            } else if (target != null) {
                ActionUtil.invokeAction(act,
                    SimpleDataContext.getProjectContext(target), "MitaTra", null, null);
            } else {
                throw new IllegalStateException("No project window to run the action in; pass 'project'.");
            }
        });
        return Json.obj("performed", id, "project", target == null ? null : target.getName());
    }

    // ---------- maintenance: idea.log ----------

    Object readLog(Map<String, Object> a) throws IOException {
        Path log = Paths.get(PathManager.getLogPath(), "idea.log");
        if (!Files.isRegularFile(log)) throw new IllegalStateException("No log at " + log);
        int max = Ide.clamp(Json.num(a, "lines", 200), 1, 5000);
        Pattern f = a.get("filter") == null ? null : Pattern.compile(Json.str(a, "filter"), Pattern.CASE_INSENSITIVE);
        // Read only the tail; the log is megabytes.
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(log.toFile(), "r")) {
            long length = raf.length();
            // Only the last 4 MiB are read; a 10 MiB log is read from offset 6 MiB. The first line
            // may therefore start mid-line.
            long start = Math.max(0, length - 4 * 1024 * 1024);
            raf.seek(start);
            // The buffer is at most 4 MiB, so its length fits in an int.
            byte[] buf = new byte[(int) (length - start)];
            raf.readFully(buf);
            for (String line : new String(buf, StandardCharsets.UTF_8).split("\\r?\\n"))
                if (f == null || f.matcher(line).find()) lines.add(line);
        }
        // The last lines entries are returned after filtering, oldest first.
        return Json.obj("path", log.toString(),
            "lines", new ArrayList<>(lines.subList(Math.max(0, lines.size() - max), lines.size())));
    }

}

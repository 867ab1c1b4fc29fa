/*
 * Tracks Gradle runs inside the IDE by listening to external-system task notifications, and
 * answers tool calls that start, wait for, inspect, cancel and parse those runs. The listener from
 * listen turns each Gradle task id into a Run through started, feeds its output to Run.append, and
 * closes it through ended, which moves it from active to finished and completes its done future.
 * Each project's history keeps its last KEEP_RECORDS runs. sync and build read seq before
 * triggering work, then use awaitStart to find a newer run, and waitResult blocks on done until
 * the Waits deadline. The maps and seq are guarded by the GradleTools monitor, while each Run's
 * buffers use that Run's own monitor.
 */
package mitatra;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.internal.ExternalSystemProcessingManager;
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <strong>Build / Gradle.</strong>
 *
 * <p>Sync, build, build_wait, build_status, build_cancel, get_build_log and the structured errors
 * parsed from the captured output.
 *
 * <p>Output is captured by listening to the IDE's external system task notifications.
 *
 * <p>Sync and build wait for the task with a bounded deadline, see {@link Waits}.  When the deadline
 * passes the task keeps running and can be followed with build_wait or get_build_log.
 */
public final class GradleTools {

    /**
     * started compares task ids against this, so tasks from other external systems never produce a
     * Run.
     */
    static final ProjectSystemId GRADLE = new ProjectSystemId("GRADLE");

    /** Keep this many runs per project.  The older ones are thrown away. */
    private static final int KEEP_RECORDS = 12;

    /** Hard cap on the retained lines, to bound the memory of one very large build. */
    private static final int MAX_LINES = 200_000;

    /** One Gradle run. */
    static final class Run {
        /**
         * Taken from the GradleTools counter with ++seq under its lock, so it strictly increases
         * across all projects; awaitStart uses it to tell a fresh run from earlier ones.
         */
        final long seq;
        final ExternalSystemTaskId id;
        /**
         * Keys the history map; runs(p) looks runs up with ExternalSystemTaskId.getProjectId, so a
         * run is listed for a project only when the two ids agree.
         */
        final String projectId;
        final String kind;              // sync | build | the lowercased task type
        final long start = System.currentTimeMillis();

        /**
         * Zero means still running; running, seconds, brief and the output listener all test this
         * sentinel, and finish sets it once.
         */
        volatile long end;
        volatile String state = "running";   // running | success | failed | cancelled
        volatile String failure;             // the exception message, when Gradle reports one
        /** Filled from Gradle's own 'BUILD SUCCESSFUL' / 'BUILD FAILED' line. */
        volatile String gradleResult;
        /**
         * Completed lines, guarded by this Run's monitor and capped at MAX_LINES entries.
         */
        final List<String> lines = new ArrayList<>();
        /**
         * Text after the last line break, held until a break arrives or finish flushes it.
         */
        private final StringBuilder partial = new StringBuilder();
        /**
         * Counts lines removed from the front once the MAX_LINES cap is reached.
         */
        int dropped;
        /** Completed when the run ends, so a waiting tool call wakes instead of polling. */
        final CompletableFuture<Run> done = new CompletableFuture<>();
        /** The task arguments the caller asked for.  A sync has none. */
        String requestedTasks;

        Run(long seq, ExternalSystemTaskId id, String kind) {
            this.seq = seq;
            this.id = id;
            this.projectId = id.getIdeProjectId();
            this.kind = kind;
        }

        /**
         * Output arrives in arbitrary chunks, so text is buffered and cut only at line breaks; for
         * example "a\r\nb" stores line "a" and leaves "b" pending for the next chunk or finish.
         */
        synchronized void append(String text) {
            partial.append(text);
            int nl;
            while ((nl = indexOfNewline(partial)) >= 0) {
                String line = partial.substring(0, nl);
                char nlChar = partial.charAt(nl);
                int consume = 1;
                // A CRLF is consumed as one break, so it never produces an extra empty line.
                if (nlChar == '\r' && nl + 1 < partial.length() && partial.charAt(nl + 1) == '\n') consume = 2;
                partial.delete(0, nl + consume);
                addLine(line);
            }
        }

        private static int indexOfNewline(StringBuilder sb) {
            for (int i = 0; i < sb.length(); i++) {
                char c = sb.charAt(i);
                // A '\r' counts only when another character follows, so a CRLF split across two
                // chunks waits for the next chunk instead of being cut at '\r' and leaving an
                // empty line; && binds tighter than || here.
                if (c == '\n' || c == '\r' && i + 1 < sb.length()) return i;
            }
            return -1;
        }

        /**
         * Callers hold this Run's monitor, because it is reached only from append and finish.
         */
        private void addLine(String line) {
            if (line.startsWith("BUILD SUCCESSFUL in ")) gradleResult = "success";
            else if (line.startsWith("BUILD FAILED in ")) gradleResult = "failed";
            // Consecutive download progress updates for the same file replace each other, so only
            // the latest update stays, on one line.
            if (line.startsWith("Downloading ") && !lines.isEmpty()) {
                // Example: "Downloading lib.jar (2 MB)" followed by "Downloading lib.jar (3 MB)"
                // gives the same prefix "Downloading lib.jar (", so the newer line overwrites the
                // older one.
                int cut = line.lastIndexOf(" (");
                String prev = lines.get(lines.size() - 1);
                // cut > 0 also skips progress lines without " (", which are then appended
                // normally.
                if (cut > 0 && prev.startsWith(line.substring(0, cut + 2))) {
                    lines.set(lines.size() - 1, line);
                    return;
                }
            }
            // Once full, each new line evicts the oldest one, so all stored indexes shift down by
            // one per added line.
            if (lines.size() >= MAX_LINES) { lines.remove(0); dropped++; }
            lines.add(line);
        }

        /** Snapshot of the captured lines, including a final line Gradle wrote with no newline. */
        synchronized List<String> snapshot() {
            // The copy is made under the lock, so callers can iterate while output keeps arriving.
            List<String> out = new ArrayList<>(lines);
            if (partial.length() > 0) out.add(partial.toString());
            return out;
        }

        synchronized void finish(String state, String failure) {
            // Flushing first stores a final line written without a newline, so the BUILD result
            // and failure checks can see it.
            if (partial.length() > 0) { addLine(partial.toString()); partial.setLength(0); }
            // Only the first call records end, state and failure; a later call cannot overwrite
            // the outcome.
            if (this.end == 0) {
                this.end = System.currentTimeMillis();
                this.state = state;
                this.failure = failure;
            }
            // Complete unconditionally: a tool call may be waiting after output already stopped.
            done.complete(this);
        }

        /**
         * While running this measures up to now; for example start 1000 and end 13500 give 12.5
         * seconds.
         */
        double seconds() { return ((end == 0 ? System.currentTimeMillis() : end) - start) / 1000.0; }
    }

    /**
     * Runs that have started but not ended, guarded by the GradleTools monitor.
     */
    private final Map<ExternalSystemTaskId, Run> active = new LinkedHashMap<>();
    /**
     * Ended runs are kept so late output or events for the same id find the existing Run;
     * iteration follows insertion order.
     */
    private final Map<ExternalSystemTaskId, Run> finished = new LinkedHashMap<>() {
        // Called after each put; at 65 entries the oldest inserted run is dropped, and a later
        // event for its id would then create a new Run in started.
        @Override protected boolean removeEldestEntry(Map.Entry<ExternalSystemTaskId, Run> eldest) {
            return size() > 64;
        }
    };
    /** Last runs per project, newest last, capped at KEEP_RECORDS. */
    private final Map<String, Deque<Run>> history = new LinkedHashMap<>();
    /**
     * Last sequence number handed out; sync and build read it under the lock as the baseline for
     * awaitStart.
     */
    private long seq;
    /**
     * Set on the first listen call; it stays set because nothing shown clears it.
     */
    private boolean listening;

    /**
     * Subscribes to Gradle task events once.  The listener is tied to {@code disposable}, so it is
     * removed when that is disposed.
     */
    synchronized void listen(Disposable disposable) {
        // Later calls return here, so only the first disposable controls the listener's lifetime.
        if (listening) return;
        listening = true;
        ExternalSystemProgressNotificationManager.getInstance().addNotificationListener(
                new ExternalSystemTaskNotificationListener() {
            @Override public void onStart(ExternalSystemTaskId id) {
                started(id);
            }
            @Override public void onTaskOutput(ExternalSystemTaskId id, String text,
                                               ProcessOutputType type) {
                // runFor also creates the Run when output arrives before onStart has been seen.
                Run run = runFor(id);
                // Once Gradle's own result line has been parsed, the run is ended right away with
                // that result.
                if (run != null) {
                    run.append(text);
                    // End the run as soon as Gradle prints its result, without waiting for the
                    // task itself to end.
                    if (run.gradleResult != null && run.end == 0)
                        ended(id, run.gradleResult, null);
                }
            }
            // ended ignores ids that are no longer active, so whichever terminal event comes first
            // decides the outcome.
            @Override public void onSuccess(ExternalSystemTaskId id)  { ended(id, "success", null); }
            @Override public void onFailure(ExternalSystemTaskId id, Exception e) {
                ended(id, "failed", e == null ? null : e.getMessage());
            }
            @Override public void onCancel(ExternalSystemTaskId id)   { ended(id, "cancelled", null); }
            // onEnd reports success only for runs still active; ended may turn that into failed
            // when the output tail shows a failure.
            @Override public void onEnd(ExternalSystemTaskId id)      { ended(id, "success", null); }
        }, disposable);
    }

    /**
     * Idempotent: returns the tracked Run for a known id, null for non-Gradle ids, and otherwise
     * registers a new Run.
     */
    private synchronized Run started(ExternalSystemTaskId id) {
        Run run = active.get(id);
        if (run == null) run = finished.get(id);
        if (run != null) return run;
        if (!GRADLE.equals(id.getProjectSystemId())) return null;
        var type = id.getType();
        // RESOLVE_PROJECT becomes "sync" and EXECUTE_TASK becomes "build"; any other type uses its
        // lowercased enum name.
        String kind = type == ExternalSystemTaskType.RESOLVE_PROJECT ? "sync"
                : type == ExternalSystemTaskType.EXECUTE_TASK ? "build"
                : type.name().toLowerCase(Locale.ROOT);
        run = new Run(++seq, id, kind);
        active.put(id, run);
        var hist = history.computeIfAbsent(run.projectId, k -> new ArrayDeque<>());
        // Trimming removes old runs from runs() and latest only; they may still sit in active or
        // finished.
        hist.addLast(run);
        while (hist.size() > KEEP_RECORDS) hist.removeFirst();
        // Wakes threads blocked in awaitStart's wait; this runs under the monitor they wait on.
        notifyAll();
        return run;
    }


    /**
     * Looks up active runs, then finished ones, and falls back to started, which may create the
     * Run.
     */
    private synchronized Run runFor(ExternalSystemTaskId id) {
        Run r = active.get(id);
        if (r == null) r = finished.get(id);
        return r != null ? r : started(id);
    }

    /**
     * The maps change under the GradleTools lock, but finish and logging run after it is released,
     * so that monitor is not held while Run.finish takes the Run's monitor.
     */
    private void ended(ExternalSystemTaskId id, String state, String failure) {
        Run run;
        synchronized (this) {
            run = active.remove(id);
            if (run != null) finished.put(id, run);
        }
        // Null means the id already ended or was never tracked, for example a non-Gradle task.
        if (run == null) return;
        // A failure in Gradle's own output wins over a 'success' from the event system.
        if (state.equals("success") && failedOutput(run)) state = "failed";
        // State is "success", "failed" or "cancelled", passed on from the listener events or
        // downgraded above.
        run.finish(state, failure);
        Log.write("gradle " + run.kind + " #" + run.seq + " " + state
                + " in " + String.format(Locale.ROOT, "%.1f", run.seconds()) + " s");
    }

    /**
     * Scans only the last 60 lines; with 1000 lines it checks indexes 940 to 999.
     */
    private static boolean failedOutput(Run r) {
        List<String> lines = r.snapshot();
        for (int i = Math.max(0, lines.size() - 60); i < lines.size(); i++)
            if (lines.get(i).startsWith("BUILD FAILED") || lines.get(i).startsWith("FAILURE: Build failed"))
                return true;
        return false;
    }

    /** Runs of this project, oldest first. */
    private synchronized List<Run> runs(Project p) {
        // Returns a copy, so callers can iterate without holding the lock.
        String id = ExternalSystemTaskId.getProjectId(p);
        Deque<Run> hist = history.get(id);
        return hist == null ? new ArrayList<>() : new ArrayList<>(hist);
    }

    /** Most recent run of this project matching {@code kind} ("build", "sync", "last" or null). */
    Run latest(Project p, String kind) {
        // Newest first: null or "last" matches any kind, and any other value must equal kind
        // exactly, so "build" skips a newer sync.
        List<Run> runs = runs(p);
        for (int i = runs.size() - 1; i >= 0; i--)
            if (kind == null || kind.equals("last") || runs.get(i).kind.equals(kind))
                return runs.get(i);
        return null;
    }

    /** The run that is currently going, if any. */
    private Run running(Project p) {
        // Scans oldest first, so the earliest unfinished run in history is returned.
        for (Run r : runs(p)) if (r.end == 0) return r;
        return null;
    }

    /**
     * Waits for a run of this project whose sequence number is newer than {@code afterSeq} and whose
     * kind matches, up to {@code timeoutMs}.  The sequence number avoids mistaking an earlier run for
     * the one that was just started.
     */
    private Run awaitStart(Project p, String kind, long afterSeq, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // wait releases this monitor, so started can register the new run and call notifyAll;
        // runs(p) re-enters the same monitor.
        synchronized (this) {
            while (true) {
                for (Run r : runs(p))
                    if (r.seq > afterSeq && (kind == null || r.kind.equals(kind))) return r;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                // Waits at most 500 ms at a time, so the deadline is rechecked even without a
                // notify or after a spurious wakeup.
                wait(Math.min(left, 500));
            }
        }
    }

    /** Compact summary of the running and the last finished Gradle run. */
    Map<String, Object> brief(Project p) {
        Run running = running(p);
        // When the newest run is still going, its end is 0, so "last" is reported as null.
        Run finished = latest(p, null);
        return Json.obj(
                "running", running == null ? null
                        : running.kind + " (" + (int) running.seconds() + " s)",
                "last", finished == null || finished.end == 0 ? null
                        : finished.kind + " " + finished.state + " at " + Ide.hm(finished.end));
    }

    // --- sync ---

    Object sync(Project p, Map<String, Object> params) throws Exception {
        // The caller's timeout_seconds is capped at Waits.MAX_WAIT_SECONDS.
        Waits.Deadline d = new Waits.Deadline(Waits.seconds(params.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS));

        long seq;
        synchronized (this) {
            // Any sync that starts after this read has a larger seq, whether or not this request
            // caused it.
            seq = this.seq;
        }
        // Saving first lets Gradle read the current editor contents.
        Ide.edtRun(() -> FileDocumentManager.getInstance().saveAllDocuments());
        // Prefer Android Studio's own sync action; fall back to a plain Gradle project refresh.
        AnAction action = ActionManager.getInstance().getAction("Android.SyncProject");
        if (action != null) {
            Ide.edtRun(() -> ActionUtil.invokeAction(action, SimpleDataContext.getProjectContext(p), "MitaTra", null, null));
        } else {
            ExternalSystemUtil.refreshProject(
                    p.getBasePath(), new ImportSpecBuilder(p, GRADLE)
                            .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC));
        }
        // Waits at most 15 s for the sync to appear, or less when the deadline is nearer; the time
        // left goes to waitResult.
        Run started = awaitStart(p, "sync", seq, Math.min(d.leftMillis(), 15_000));
        if (started == null)
            return Json.obj("started", action != null ? "Android.SyncProject" : "refreshProject",
                    "note", "Sync requested but no sync task reported yet (it may be queued behind indexing). "
                            + "Check build_status / build_wait.");
        return waitResult(started, d);
    }

    // ---- build ----

    Object build(Project p, Map<String, Object> params) throws Exception {
        // Each entry is split on whitespace, so ["clean assembleDebug", " "] gives [clean,
        // assembleDebug], and the string " lint test " gives [lint, test].
        List<String> tasks = new ArrayList<>();
        List<?> list = Json.list(params.get("tasks"));
        if (list != null) {
            for (Object o : list) if (o != null && !o.toString().isBlank()) tasks.addAll(Arrays.asList(o.toString().trim().split("\\s+")));
        } else if (params.get("tasks") instanceof String s) tasks.addAll(Arrays.asList(s.trim().split("\\s+")));
        // With no usable task names, assembleDebug is run.
        if (tasks.isEmpty()) tasks.add("assembleDebug");
        Waits.Deadline d = new Waits.Deadline(Waits.seconds(params.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS));

        // Only one run per project at a time: a running sync or build makes this call fail before
        // anything starts.
        Run current = running(p);
        if (current != null)
            throw new IllegalStateException("A Gradle " + current.kind + " is already running for this project ("
                    + (int) current.seconds() + " s). Wait with build_wait or cancel with build_cancel.");

        if (Json.bool(params, "save_all", true))
            Ide.edtRun(() -> FileDocumentManager.getInstance().saveAllDocuments());

        var settings = new ExternalSystemTaskExecutionSettings();
        settings.setExternalProjectPath(p.getBasePath());
        settings.setExternalSystemIdString(GRADLE.getId());
        settings.setTaskNames(tasks);
        String args = Json.str(params, "arguments");
        // The arguments are passed as one unsplit string of script parameters.
        if (args != null) settings.setScriptParameters(args);

        long seq;
        synchronized (this) {
            // The baseline is read before runTask, so the run this call starts gets a larger seq.
            seq = this.seq;
        }
        // The callback's future is used only when the run never shows up in the notifications.
        var done = new CompletableFuture<Boolean>();
        Ide.edtRun(() -> ExternalSystemUtil.runTask(settings,
                "Run", p, GRADLE, new TaskCallback() {
                    @Override public void onSuccess() { done.complete(true); }
                    @Override public void onFailure() { done.complete(false); }
                },
                ProgressExecutionMode.IN_BACKGROUND_ASYNC,
                false));

        Run started = awaitStart(p, "build", seq, Math.min(d.leftMillis(), 20_000));
        if (started == null) {
            // The task may have finished before it was seen.
            if (done.isDone()) return Json.obj("success", done.get(),
                    "note", "The task finished without reporting output.");
            return Json.obj("started", true, "tasks", tasks,
                    "note", "Gradle has not reported the task yet; follow with build_wait.");
        }
        // Set after the run is seen; if it already ended, result still reads the value later.
        started.requestedTasks = String.join(" ", tasks);
        // With wait=false the call returns right away, and the caller follows the run through the
        // log tools.
        if (!Json.bool(params, "wait", true))
            return Json.obj("started", true, "tasks", tasks,
                    "note", "Running. Follow with get_build_log (from_line) or build_wait.");
        return waitResult(started, d);
    }

    // ---- buildWait / status / cancel / log / errors ----

    Object buildWait(Project p, Map<String, Object> params) throws Exception {
        Waits.Deadline d = new Waits.Deadline(Waits.seconds(params.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS));
        // Prefers the running run, else the newest of any kind, which may already be finished, so
        // waitResult then returns at once.
        Run run = running(p);
        if (run == null) {
            run = latest(p, null);
            if (run == null)
                return Json.obj("note", "No Gradle task has run for this project since Android Studio started.");
        }
        return waitResult(run, d);
    }

    private Object waitResult(Run run, Waits.Deadline d) throws Exception {
        try {
            // At least 1 ms, so a finished run is still reported after the deadline has passed.
            run.done.get(Math.max(1, d.leftMillis()), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout only the last 15 lines are returned, plus next_line, the current line
            // count, as a cursor for get_build_log from_line.
            List<String> lines = run.snapshot();
            return Json.obj(
                    "finished", false,
                    "kind", run.kind,
                    "running_seconds", (int) run.seconds(),
                    "note", Waits.stillRunning(d.seconds(), "the " + run.kind
                            + " keeps running in Android Studio. Call build_wait again to keep waiting, "
                            + "or follow get_build_log from_line=" + lines.size() + "."),
                    "log_tail", tail(lines, 15),
                    "next_line", lines.size());
        }
        return result(run, 40);
    }

    /**
     * seconds is rounded to tenths: 12.46 gives Math.round(124.6) = 125, so 12.5.
     */
    private Map<String, Object> result(Run run, int tail) {
        List<String> lines = run.snapshot();
        Map<String, Object> result = Json.obj(
                "finished", true,
                "kind", run.kind,
                "tasks", run.requestedTasks,
                "success", run.state.equals("success"),
                "state", run.state,
                "seconds", Math.round(run.seconds() * 10) / 10.0);
        // Up to 50 items, errors only; duplicates are removed by parseErrors.
        List<Object> errors = parseErrors(lines, false, 50);
        if (!errors.isEmpty()) result.put("errors", errors);
        String wrong = whatWentWrong(lines);
        if (wrong != null) result.put("what_went_wrong", wrong);
        // The exception message is added only when no "What went wrong" paragraph was found.
        if (run.failure != null && wrong == null) result.put("failure", run.failure);
        result.put("log_tail", tail(lines, tail));
        result.put("log_lines", lines.size());
        return result;
    }

    /**
     * Each run's line count comes from a snapshot, which includes a pending unterminated line.
     */
    Object status(Project p) {
        List<Object> recent = new ArrayList<>();
        for (Run r : runs(p)) {
            recent.add(Json.obj("kind", r.kind, "tasks", r.requestedTasks, "state", r.state,
                    "started", Ide.iso(r.start), "seconds", (int) r.seconds(), "lines", r.snapshot().size()));
        }
        Run run = running(p);
        return Json.obj("running", run == null ? null
                        : Json.obj("kind", run.kind, "seconds", (int) run.seconds()),
                "recent", recent);
    }

    Object cancel(Project p) {
        Run run = running(p);
        if (run == null) return Json.obj("cancelled", false, "note", "Nothing is running.");
        // The Run's state changes later, when the notification listener delivers onCancel or
        // another end event.
        var task = ExternalSystemProcessingManager.getInstance().findTask(run.id);
        if (task == null)
            return Json.obj("cancelled", false,
                    "note", "The running " + run.kind + " cannot be found to cancel; "
                            + "use actions run 'Android.CancelBuild'.");
        boolean ok = task.cancel();
        return Json.obj("cancelled", ok, "kind", run.kind);
    }

    Object log(Project p, Map<String, Object> params) {
        String taskFilter = Json.str(params, "task", "last");
        // task defaults to "last", so without it the newest run of any kind is shown.
        Run run = latest(p, taskFilter);
        if (run == null) return Json.obj("note", "No Gradle output recorded for this project yet.");

        List<String> lines = run.snapshot();
        int max = Ide.clamp(Json.num(params, "max_lines", 200), 1, 5000);
        // filter is a case-insensitive regular expression; an invalid pattern throws
        // PatternSyntaxException from this call.
        Pattern filter = params.get("filter") == null ? null
                : Pattern.compile(Json.str(params, "filter"), Pattern.CASE_INSENSITIVE);
        boolean errorsOnly = Json.bool(params, "errors_only", false);

        // from_line gives a stable cursor: a server-side filter makes the total count meaningless, so
        // resuming needs a position in the full log that does not depend on which lines match.
        int from = params.get("from_line") == null ? -1 : Math.max(0, Json.num(params, "from_line", 0));
        List<String> out = new ArrayList<>();
        // A from_line past the end leaves the loop empty, so no lines are returned.
        int start = from >= 0 ? from : 0;
        List<String> matched = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        // matched and at are parallel lists: at holds each match's index in the full log.
        for (int i = start; i < lines.size(); i++) {
            String l = lines.get(i);
            if (filter != null && !filter.matcher(l).find()) continue;
            if (errorsOnly && !looksLikeError(l)) continue;
            matched.add(l);
            at.add(i);
        }
        // Example: 100 lines, from=10, max=5, matches at 12, 20, 33, 40, 51, 70 give the first
        // five and next_line 70; without from the last five are returned and next_line is 100.
        if (from >= 0) {
            // Following from a position: the first lines after it.
            for (int i = 0; i < Math.min(max, matched.size()); i++) out.add(matched.get(i));
        } else {
            // Without a position, the tail.
            int b = Math.max(0, matched.size() - max);
            out.addAll(matched.subList(b, matched.size()));
        }
        // Resuming starts at the first match not returned, or past the end when none is left.
        int next = from >= 0 && out.size() < matched.size() ? at.get(out.size()) : lines.size();
        return Json.obj("kind", run.kind, "state", run.state, "total_lines", lines.size(),
                "next_line", next, "lines", out);
    }

    Object errors(Project p, Map<String, Object> params) {
        Run run = latest(p, null);
        if (run == null)
            return Json.obj("note", "No build or sync has run since Android Studio started; run build first.");

        // Warnings are included by default, and max is clamped to 1..2000.
        List<String> lines = run.snapshot();
        boolean includeWarnings = Json.bool(params, "include_warnings", true);
        int max = Ide.clamp(Json.num(params, "max", 200), 1, 2000);
        List<Object> result = parseErrors(lines, includeWarnings, max);

        Map<String, Object> out = Json.obj("kind", run.kind, "state", run.state,
                "finished", Ide.iso(run.end), "items", result);
        String wrong = whatWentWrong(lines);
        if (wrong != null) out.put("what_went_wrong", wrong);
        return out;
    }

    // ---- parsing ----

    /** Line patterns for Kotlin, C-like compiler, CMake and AAPT diagnostics. */
    private static final Pattern KOTLIN = Pattern.compile(
            "^([ew]): (?:file://(?:/(?=\\w:))?)?(.+?):(\\d+):(\\d+) (.*)$");
    private static final Pattern CLIKE = Pattern.compile(
            "^(.+?):(\\d+):(?:(\\d+):)? ?(fatal error|error|warning): (.*)$");
    private static final Pattern CMAKE = Pattern.compile(
            "^CMake (Error|Warning)(?: \\(dev\\))? at (.+?):(\\d+)(.*)$");
    private static final Pattern AAPT = Pattern.compile(
            "^ERROR: ?(.+?):(\\d+):? (.*)$");

    /**
     * Loose substring checks; any line starting with "> ", such as a "> Task" header, also counts.
     */
    static boolean looksLikeError(String line) {
        String s = line.trim();
        return s.startsWith("e: ") || s.contains(": error:") || s.contains(" error: ")
                || s.startsWith("ERROR") || s.startsWith("FAILURE") || s.startsWith("CMake Error")
                || s.contains("FAILED") || s.startsWith("* What went wrong") || s.startsWith("> ")
                || s.startsWith("Caused by") || s.contains("Exception");
    }

    /**
     * Each line gets the first pattern that fits. AAPT is tried before CLIKE because "ERROR:
     * res/a.xml:3: error: bad" fits both, and CLIKE would keep "ERROR: " in the file name.
     */
    static List<Object> parseErrors(List<String> lines, boolean includeWarnings, int max) {
        List<Object> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String line : lines) {
            // The cap counts only kept items, so skipped warnings and duplicates don't use it up.
            if (out.size() >= max) break;
            String s = line.trim();
            Map<String, Object> e = null;
            Matcher m;
            if ((m = KOTLIN.matcher(s)).matches()) {
                e = Json.obj("severity", m.group(1).equals("e") ? "error" : "warning",
                        "file", m.group(2), "line", Long.parseLong(m.group(3)),
                        "column", Long.parseLong(m.group(4)), "message", m.group(5), "tool", "kotlin");
            } else if ((m = CMAKE.matcher(s)).matches()) {
                e = Json.obj("severity", m.group(1).toLowerCase(Locale.ROOT),
                        "file", m.group(2), "line", Long.parseLong(m.group(3)),
                        "message", m.group(4).trim(), "tool", "cmake");
            } else if ((m = AAPT.matcher(s)).matches()) {
                e = Json.obj("severity", "error", "file", m.group(1),
                        "line", Long.parseLong(m.group(2)), "message", m.group(3), "tool", "aapt");
            } else if ((m = CLIKE.matcher(s)).matches()) {
                // "fatal error" counts as an error.
                String sev = m.group(4).startsWith("warning") ? "warning" : "error";
                e = Json.obj("severity", sev, "file", m.group(1),
                        "line", Long.parseLong(m.group(2)),
                        "column", m.group(3) == null ? null : Long.parseLong(m.group(3)),
                        "message", m.group(5), "tool", "compiler");
            } else if (s.startsWith("> Task ") && (s.endsWith("FAILED"))) {
                // Example: "> Task :app:compileDebugKotlin FAILED" becomes the message "Task
                // :app:compileDebugKotlin FAILED".
                e = Json.obj("severity", "error", "message", s.substring(2), "tool", "gradle");
            }
            if (e == null) continue;
            if (!includeWarnings && "warning".equals(e.get("severity"))) continue;
            // The serialized map is the key, so repeated identical diagnostics appear once, while
            // items differing in any field are all kept.
            String fingerprint = Json.write(e);
            if (!seen.add(fingerprint)) continue;
            out.add(e);
        }
        return out;
    }

    /** Pulls the "* What went wrong" paragraph out of Gradle's failure report, if present. */
    static String whatWentWrong(List<String> lines) {
        // Only the first "* What went wrong" block is used. The following lines are trimmed, blank
        // ones are skipped, and the rest are joined with newlines, reading at most 39 lines or
        // until a "* Try", "* Exception is" or "BUILD FAILED" line.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith("* What went wrong")) {
                StringBuilder sb = new StringBuilder();
                for (int j = i + 1; j < lines.size() && j < i + 40; j++) {
                    String l = lines.get(j).trim();
                    if (l.startsWith("* Try") || l.startsWith("* Exception is")
                            || l.startsWith("BUILD FAILED")) break;
                    if (!l.isEmpty()) sb.append(sb.length() > 0 ? "\n" : "").append(l);
                }
                return sb.length() == 0 ? null : sb.toString();
            }
        }
        return null;
    }

    /**
     * Returns a copy of the last n lines, or the whole list when n exceeds its size.
     */
    static List<String> tail(List<String> lines, int n) {
        int from = Math.max(0, lines.size() - n);
        return new ArrayList<>(lines.subList(from, lines.size()));
    }
}

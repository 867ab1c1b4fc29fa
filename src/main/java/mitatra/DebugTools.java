/*
 * Exposes IntelliJ debugger operations as request handlers that take an argument map and return
 * JSON-style maps: listing sessions, reporting state and stacks, pause/resume/step/stop, waiting
 * for a state, reading locals, evaluating expressions, and managing line breakpoints. Requests
 * resolve a session through session(), then a stack frame through frame() when they need one. The
 * debugger's callback APIs are turned into blocking calls by completing a CompletableFuture inside
 * an adapter and waiting on it with a timeout. Values are rendered by describe() and children(),
 * which recurse through the Presenter and Children adapters down to a requested depth. Variable
 * and evaluation requests require a suspended session, and breakpoint changes run inside a
 * WriteAction on the event thread.
 */
package mitatra;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueContainer;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Icon;

/** Debugger sessions: session listing, stepping, stacks, locals, evaluation, breakpoints. */
public final class DebugTools {
    /** Timeout for asynchronous debugger queries (stack frames, values, children). */
    private static final int ASYNC_TIMEOUT_MS = 5000;

    /** The session named like {@code requested}, else the current one, else the first. */
    private static XDebugSession session(Project project, String requested) {
        // Matching is a case-insensitive substring test, and the first match in the manager's
        // order wins; for example, "app" matches a session named "MyApp Debug". A null or blank
        // name skips matching entirely.
        XDebuggerManager mgr = XDebuggerManager.getInstance(project);
        if (requested != null && !requested.isBlank()) {
            for (XDebugSession s : mgr.getDebugSessions())
                if (s.getSessionName().toLowerCase(Locale.ROOT).contains(requested.toLowerCase(Locale.ROOT)))
                    return s;
            // A non-blank name that matches nothing is an error rather than a fallback to the
            // current session.
            throw new IllegalArgumentException("No debug session named '" + requested + "'.");
        }
        XDebugSession current = mgr.getCurrentSession();
        // When no session is current, the first listed session is used, so a request still works
        // after focus moves away from every session.
        if (current == null && mgr.getDebugSessions().length > 0) current = mgr.getDebugSessions()[0];
        if (current == null) throw new IllegalStateException("No debug session. Start one with run mode=debug.");
        return current;
    }

    /** One line per debug session, or null when there are none. */
    Map<String, Object> brief(Project p) {
        // Returning null rather than an empty map signals that there are no sessions at all.
        XDebugSession[] all = XDebuggerManager.getInstance(p).getDebugSessions();
        if (all.length == 0) return null;
        List<Object> out = new ArrayList<>();
        // Stopped is tested before suspended, so a stopped session never reports a position.
        for (XDebugSession s : all)
            out.add(s.getSessionName() + (s.isStopped() ? " (stopped)"
                    : s.isSuspended() ? " (suspended at " + pos(s.getCurrentPosition()) + ")" : " (running)"));
        return Json.obj("sessions", out);
    }

    static String pos(XSourcePosition p) {
        return p == null ? null : p.getFile().getPath() + ":" + (p.getLine() + 1);
    }

    /**
     * The order matters: a stopped session is reported as stopped even if its suspended flag is
     * still set.
     */
    private static String stateOf(XDebugSession s) {
        return s.isStopped() ? "stopped" : s.isSuspended() ? "suspended" : "running";
    }

    /** Session state plus the stack when paused. */
    Object state(Project p, Map<String, Object> a) throws Exception {
        XDebuggerManager mgr = XDebuggerManager.getInstance(p);
        // The current session is read only to mark which entry is current.
        XDebugSession current = mgr.getCurrentSession();
        List<Object> sessions = new ArrayList<>();
        for (XDebugSession s : mgr.getDebugSessions()) {
            Map<String, Object> info = Json.obj("name", s.getSessionName(), "state", stateOf(s),
                    "current", s == current);
            if (s.isSuspended()) {
                info.put("position", pos(s.getCurrentPosition()));
                // Frames are fetched only for suspended sessions, because a running session has no
                // suspend context. max_frames defaults to 30 and is passed through Ide.clamp with
                // bounds 1 and 500.
                info.put("stack", stack(s, Ide.clamp(Json.num(a, "max_frames", 30), 1, 500)));
            }
            sessions.add(info);
        }
        // The note is set only when the list is empty; otherwise null is passed.
        return Json.obj("sessions", sessions,
                "note", sessions.isEmpty() ? "No debug session." : null);
    }

    /**
     * Asks the active execution stack for its frames, starting at the top (index 0). Frames may
     * arrive in several batches on another thread. Each batch is appended under a lock on the list
     * until max frames are collected. Once the future is done, isObsolete returns true so the
     * debugger can stop producing frames. An error reported by the debugger surfaces as an
     * ExecutionException from get.
     */
    private static List<XStackFrame> frames(XDebugSession s, int max) throws Exception {
        XSuspendContext ctx = s.getSuspendContext();
        XExecutionStack stack = ctx == null ? null : ctx.getActiveExecutionStack();
        // Without a suspend context or an active stack there is nothing to list, so an empty list
        // is returned instead of failing.
        if (stack == null) return new ArrayList<>();
        List<XStackFrame> out = new ArrayList<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        stack.computeStackFrames(0, new XExecutionStack.XStackFrameContainer() {
            @Override public void addStackFrames(List<? extends XStackFrame> frames, boolean last) {
                synchronized (out) {
                    for (XStackFrame f : frames) if (out.size() < max) out.add(f);
                    // Completion happens on the last batch or as soon as max frames are held. For
                    // example, with max 1 and a first batch of 10 frames, only the top frame is
                    // kept and the wait ends at once.
                    if (last || out.size() >= max) done.complete(null);
                }
            }
            @Override public void errorOccurred(String err) { done.completeExceptionally(new IllegalStateException(err)); }
            @Override public boolean isObsolete() { return done.isDone(); }
        });
        // A timeout is not an error: the frames gathered within 5 s are returned as a partial
        // stack.
        try { done.get(ASYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS); } catch (TimeoutException ignored) {}
        // The list is copied under the same lock because late batches can still arrive after a
        // timeout.
        synchronized (out) { return new ArrayList<>(out); }
    }

    private static List<Object> stack(XDebugSession s, int max) throws Exception {
        List<Object> out = new ArrayList<>();
        int i = 0;
        // The index is the position in the list from frames(), which is the same numbering that
        // frame() accepts for its "frame" argument.
        for (XStackFrame f : frames(s, max))
            out.add(Json.obj("index", i++, "frame", frameText(f), "position", pos(f.getSourcePosition())));
        return out;
    }

    /**
     * Collects only the text fragments of the frame's presentation, dropping colours, icons and
     * tooltips.
     */
    private static String frameText(XStackFrame f) {
        StringBuilder sb = new StringBuilder();
        f.customizePresentation(new ColoredTextContainer() {
            @Override public void append(String t, SimpleTextAttributes a) { sb.append(t); }
            @Override public void append(String t, SimpleTextAttributes a, Object tag) { sb.append(t); }
            @Override public void setIcon(Icon icon) {}
            @Override public void setToolTipText(String text) {}
        });
        return sb.toString();
    }

    /** Pause/resume/step/stop a session (step actions need it suspended). */
    Object control(Project p, Map<String, Object> a) throws Exception {
        XDebugSession s = session(p, Json.str(a, "session"));
        String action = Json.str(a, "action", "").toLowerCase(Locale.ROOT);
        // Any action beginning with "step" is checked for suspension first. An unknown "step..."
        // action on a running session therefore reports the state error before the unknown-action
        // error.
        boolean step = action.startsWith("step");
        if (step && !s.isSuspended())
            throw new IllegalStateException("Stepping needs a suspended session (state: "
                    + stateOf(s) + "). Use pause or wait for a breakpoint.");
        Ide.edtRun(() -> {
            switch (action) {
                case "pause" -> s.pause();
                case "resume" -> s.resume();
                case "step_over" -> s.stepOver(false);
                case "step_into" -> s.stepInto();
                case "step_out" -> s.stepOut();
                case "stop" -> s.stop();
                default -> throw new IllegalArgumentException(
                        "action must be pause, resume, step_over, step_into, step_out or stop");
            }
        });
        // Give a step or pause up to 10 s to suspend before reporting the state.
        if (step || action.equals("pause")) waitState(s, "suspended", 10_000);
        // State and position are read after the optional wait, so they reflect whether the step or
        // pause actually suspended the session.
        return Json.obj("action", action, "state", stateOf(s),
                "position", s.isSuspended() ? pos(s.getCurrentPosition()) : null);
    }

    /**
     * Polls the session until stateOf matches the wanted state or the timeout passes, and returns
     * whether it matched. The 150 ms sleep before the first check gives the action time to take
     * effect, so the old state is not read back. A stopped session also satisfies "running", since
     * it will not run again.
     */
    private static boolean waitState(XDebugSession s, String state, long timeoutMs)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Thread.sleep(150);
        while (System.currentTimeMillis() < deadline) {
            if (stateOf(s).equals(state) || (state.equals("running") && s.isStopped())) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Wait until a session is suspended/running/stopped. */
    Object waitFor(Project p, Map<String, Object> a) throws Exception {
        // "until" defaults to "suspended" and is compared lower-cased against the stateOf values.
        String until = Json.str(a, "until", "suspended").toLowerCase(Locale.ROOT);
        Waits.Deadline dl = new Waits.Deadline(Waits.seconds(a.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS));
        int seconds = dl.seconds();
        XDebugSession s = null;
        // The manager is re-read on every 150 ms poll, so sessions that start during the wait are
        // picked up.
        while (!dl.expired()) {
            XDebugSession[] all = XDebuggerManager.getInstance(p).getDebugSessions();
            if (all.length > 0) {
                // Starts from the current session, else the first one. When waiting for
                // suspension, any suspended session replaces it, and the last suspended session in
                // the list wins.
                s = XDebuggerManager.getInstance(p).getCurrentSession();
                if (s == null) s = all[0];
                for (XDebugSession c : all) if (until.equals("suspended") && c.isSuspended()) s = c;
                if (stateOf(s).equals(until)) break;
            } else if (until.equals("stopped") && s != null) break; // session gone = stopped
            Thread.sleep(150);
        }
        // s is null only when no session existed at any poll; in that case the wait counts as
        // reached only for "stopped".
        if (s == null)
            return Json.obj("reached", until.equals("stopped"), "state", "no session",
                    "note", until.equals("stopped") ? null
                            : Waits.stillRunning(seconds,
                                "no debug session yet. Call debug_wait again to keep waiting."));
        // "stopped" also counts as reached when no sessions remain, even if the remembered session
        // object does not itself read as stopped.
        boolean reached = stateOf(s).equals(until)
                || (until.equals("stopped") && XDebuggerManager.getInstance(p).getDebugSessions().length == 0);
        Map<String, Object> out = Json.obj("reached", reached, "session", s.getSessionName(),
                "state", stateOf(s));
        // A suspended result carries a short stack of at most 15 frames.
        if (s.isSuspended()) {
            out.put("position", pos(s.getCurrentPosition()));
            out.put("stack", stack(s, 15));
        }
        if (!reached) out.put("note", Waits.stillRunning(seconds,
                "not " + until + " yet. Call debug_wait again to keep waiting."));
        return out;
    }

    // -- values ------------------------------------------------------------

    private static final class Presenter implements XValueNode {
        /**
         * Completes with the first presentation it receives; after that isObsolete tells the
         * debugger the node is no longer wanted.
         */
        final CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        @Override public void setPresentation(Icon icon, String type, String value, boolean hasChildren) {
            result.complete(Json.obj("type", type, "value", value, "has_children", hasChildren));
        }
        /**
         * Flattens a rich presentation into one string. Strings are quoted (abc renders as "abc"),
         * comments are preceded by a space, and errors are wrapped in "<error: ...>". Highlighting
         * attributes are dropped.
         */
        @Override public void setPresentation(Icon icon, XValuePresentation p, boolean hasChildren) {
            StringBuilder sb = new StringBuilder();
            p.renderValue(new XValuePresentation.XValueTextRenderer() {
                @Override public void renderValue(String v) { sb.append(v); }
                @Override public void renderStringValue(String v) { sb.append('"').append(v).append('"'); }
                @Override public void renderNumericValue(String v) { sb.append(v); }
                @Override public void renderKeywordValue(String v) { sb.append(v); }
                @Override public void renderValue(String v, TextAttributesKey k) { sb.append(v); }
                @Override public void renderStringValue(String v, String extra, int max) { sb.append('"').append(v).append('"'); }
                @Override public void renderComment(String v) { sb.append(' ').append(v); }
                @Override public void renderSpecialSymbol(String v) { sb.append(v); }
                @Override public void renderError(String v) { sb.append("<error: ").append(v).append('>'); }
            });
            result.complete(Json.obj("type", p.getType(), "value", sb.toString(), "has_children", hasChildren));
        }
        /**
         * A full-value evaluator is ignored, so only the presented text is kept.
         */
        @Override public void setFullValueEvaluator(XFullValueEvaluator e) {}
        @Override public boolean isObsolete() { return result.isDone(); }
    }

    /**
     * Collects child names and values in two parallel lists, appended under a lock on names so
     * that index i always pairs a name with its value. done completes with null after the last
     * batch, or with a note string when children overflow or an error is reported.
     */
    private static final class Children implements XCompositeNode {
        final List<String> names = new ArrayList<>();
        final List<XValue> values = new ArrayList<>();
        final CompletableFuture<String> done = new CompletableFuture<>();
        @Override public void addChildren(XValueChildrenList list, boolean last) {
            synchronized (names) {
                for (int i = 0; i < list.size(); i++) {
                    names.add(list.getName(i));
                    values.add(list.getValue(i));
                }
            }
            if (last) done.complete(null);
        }
        /**
         * The overflow note carries the count the debugger reports, for example "+120 more".
         */
        @Override public void tooManyChildren(int remaining) { done.complete("+" + remaining + " more"); }
        @Override public void setAlreadySorted(boolean sorted) {}
        @Override public void setErrorMessage(String msg) { done.complete("error: " + msg); }
        @Override public void setErrorMessage(String msg, XDebuggerTreeNodeHyperlink link) { done.complete("error: " + msg); }
        @Override public void setMessage(String msg, Icon icon, SimpleTextAttributes a, XDebuggerTreeNodeHyperlink l) {}
        @Override public boolean isObsolete() { return done.isDone(); }
    }

    /**
     * Renders one value as a map with type and value. If no presentation arrives within 5 s, a
     * placeholder value without a type is used. Children are expanded only while depth stays above
     * 0 and the value reports having them. The has_children flag is removed before returning.
     */
    private static Map<String, Object> describe(XValue v, int depth, int maxChildren) throws Exception {
        Presenter pr = new Presenter();
        v.computePresentation(pr, XValuePlace.TREE);
        Map<String, Object> out;
        try {
            out = pr.result.get(ASYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            out = Json.obj("value", "(no value within 5 s)");
        }
        // Depth counts levels below this value. Depth 1 lists the children, each described at
        // depth 0, so no grandchildren are shown.
        if (depth > 0 && Boolean.TRUE.equals(out.get("has_children")))
            out.put("children", children(v, depth - 1, maxChildren));
        out.remove("has_children");
        return out;
    }

    /**
     * Lists a container's children as rows that merge each name with its described value. A note
     * row is appended for timeouts, overflow, errors or truncation.
     */
    private static Object children(XValueContainer container, int depth, int maxChildren) throws Exception {
        Children ch = new Children();
        container.computeChildren(ch);
        String note;
        try {
            note = ch.done.get(ASYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            note = "timed out";
        }
        List<Object> out = new ArrayList<>();
        List<String> names;
        List<XValue> values;
        // The lists are copied under the adapter's lock because batches may still arrive after a
        // timeout.
        synchronized (ch.names) {
            names = new ArrayList<>(ch.names);
            values = new ArrayList<>(ch.values);
        }
        // Only the first maxChildren entries are described. Each one may itself wait up to 5 s for
        // its presentation, so slow values add up.
        for (int i = 0; i < names.size() && i < maxChildren; i++) {
            Map<String, Object> d = describe(values.get(i), depth, maxChildren);
            Map<String, Object> row = Json.obj("name", names.get(i));
            row.putAll(d);
            out.add(row);
        }
        // With 60 children and maxChildren 50, the note becomes "10 more not shown", joined to any
        // existing note with "; ".
        if (names.size() > maxChildren)
            note = (note == null ? "" : note + "; ") + (names.size() - maxChildren) + " more not shown";
        // The note is added as a final element that has no name.
        if (note != null) out.add(Json.obj("note", note));
        return out;
    }

    /**
     * Picks the frame for a variable request. An explicit "frame" index loads that many frames
     * plus one and takes the last. Without an index, the session's current stack frame is used.
     */
    private static XStackFrame frame(XDebugSession s, Map<String, Object> a) throws Exception {
        if (!s.isSuspended())
            throw new IllegalStateException("The session is " + stateOf(s)
                    + "; variables need it suspended (debug_wait until=suspended, or pause).");
        if (a.get("frame") != null) {
            // A present "frame" entry that is not numeric falls back to the default of 0, the top
            // frame.
            int idx = Json.num(a, "frame", 0);
            List<XStackFrame> fs = frames(s, idx + 1);
            if (idx >= fs.size())
                throw new IllegalArgumentException("Frame " + idx + " does not exist (stack has " + fs.size() + ").");
            return fs.get(idx);
        }
        XStackFrame current = s.getCurrentStackFrame();
        if (current == null) throw new IllegalStateException("No current stack frame.");
        return current;
    }

    /** Local variables of a frame, optionally expanded to {@code depth} levels. */
    Object locals(Project p, Map<String, Object> a) throws Exception {
        // session(p, null) is used, so this always reads the current session or else the first
        // one.
        XStackFrame f = frame(session(p, null), a);
        // depth defaults to 1 with bounds 0 and 3; max_children defaults to 50 with bounds 1 and
        // 500.
        int depth = Ide.clamp(Json.num(a, "depth", 1), 0, 3);
        int max = Ide.clamp(Json.num(a, "max_children", 50), 1, 500);
        return Json.obj("frame", frameText(f), "position", pos(f.getSourcePosition()),
                "variables", children(f, depth, max));
    }

    /** Evaluate an expression in the current frame's context. */
    Object evaluate(Project p, Map<String, Object> a) throws Exception {
        XStackFrame f = frame(session(p, null), a);
        String expr = Json.str(a, "expression");
        if (expr == null || expr.isBlank()) throw new IllegalArgumentException("expression is required");
        XDebuggerEvaluator ev = f.getEvaluator();
        if (ev == null)
            throw new IllegalStateException("This debugger has no expression evaluator for the current frame.");
        // The evaluator's callback completes this future. An evaluation error becomes an
        // IllegalArgumentException that get wraps in an ExecutionException.
        CompletableFuture<XValue> r = new CompletableFuture<>();
        ev.evaluate(expr, new XDebuggerEvaluator.XEvaluationCallback() {
            @Override public void evaluated(XValue v) { r.complete(v); }
            @Override public void errorOccurred(String err) { r.completeExceptionally(new IllegalArgumentException(err)); }
        }, f.getSourcePosition());
        XValue v;
        try {
            // Evaluation gets 30 s, longer than other queries. A timeout here is not caught and
            // propagates to the caller.
            v = r.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Cannot evaluate '" + expr + "': "
                    + e.getCause().getMessage());
        }
        Map<String, Object> out = Json.obj("expression", expr);
        // The result is expanded to a depth between 0 and 2, with at most 50 children per level.
        out.putAll(describe(v, Ide.clamp(Json.num(a, "depth", 1), 0, 2), 50));
        return out;
    }

    // -- breakpoints -------------------------------------------------------

    Object breakpoints(Project p, Map<String, Object> a) throws Exception {
        // The action defaults to "list". Reads of breakpoint state go through Ide.read, and
        // changes run on the event thread inside WriteAction.
        XBreakpointManager mgr = XDebuggerManager.getInstance(p).getBreakpointManager();
        String action = Json.str(a, "action", "list").toLowerCase(Locale.ROOT);
        switch (action) {
            case "list" -> {
                List<Object> out = new ArrayList<>();
                // Only line breakpoints are listed; other kinds are skipped. Lines are shown
                // 1-based, and the condition is its expression text or null.
                for (XBreakpoint bp : Ide.read(mgr::getAllBreakpoints))
                    if (bp instanceof XLineBreakpoint lb)
                        out.add(Json.obj("file", lb.getPresentableFilePath(),
                                "line", lb.getLine() + 1, "enabled", lb.isEnabled(),
                                "condition", lb.getConditionExpression() == null ? null
                                        : lb.getConditionExpression().getExpression(),
                                "type", lb.getType().getId()));
                return Json.obj("breakpoints", out);
            }
            case "add" -> {
                VirtualFile file = file(p, Json.str(a, "file"));
                // The "line" argument is 1-based. A missing line defaults to 0, which becomes -1
                // and is rejected on the next line.
                int line0 = Json.num(a, "line", 0) - 1;
                if (line0 < 0) throw new IllegalArgumentException("line (1-based) is required");
                List<String> candidates = new ArrayList<>();
                // The highest-priority breakpoint type that accepts this line wins.
                XLineBreakpointType type = Ide.read(() -> {
                    XLineBreakpointType<?> best = null;
                    for (XLineBreakpointType<?> t : XDebuggerUtil.getInstance().getLineBreakpointTypes()) {
                        if (t.canPutAt(file, line0, p)) {
                            candidates.add(t.getId() + " (" + t.getTitle() + ", priority " + t.getPriority() + ")");
                            if (best == null || t.getPriority() > best.getPriority()) best = t;
                        }
                    }
                    return best;
                });
                if (type == null)
                    throw new IllegalArgumentException("No breakpoint can be put at "
                            + file.getPath() + ":" + (line0 + 1)
                            + " (blank/comment line, or no debugger supports this file type).");
                String condition = Json.str(a, "condition");
                boolean enabled = Json.bool(a, "enabled", true);
                // The breakpoint is created inside a write action on the event thread. Its
                // condition and enabled flag are applied afterwards in a separate event-thread
                // run. A blank condition leaves the breakpoint unconditional.
                XLineBreakpoint bp = Ide.edt(() -> WriteAction.compute(
                        () -> add(mgr, type, file, line0)));
                Ide.edtRun(() -> {
                    if (condition != null && !condition.isBlank()) bp.setCondition(condition);
                    bp.setEnabled(enabled);
                });
                // candidate_types is filled only when more than one type could have taken the
                // line.
                return Json.obj("added", true, "file", file.getPath(), "line", line0 + 1,
                        "type", type.getId(), "condition", condition,
                        "candidate_types", candidates.size() > 1 ? candidates : null);
            }
            case "remove", "remove_all" -> {
                // "remove" requires a file, and with no line (the default 0 becomes -1) it matches
                // every line breakpoint in that file. "remove_all" passes a null file, so every
                // line breakpoint matches and the line is ignored, because && binds tighter than
                // || in the filter.
                VirtualFile file = action.equals("remove") ? file(p, Json.str(a, "file")) : null;
                int line0 = Json.num(a, "line", 0) - 1;
                List<XBreakpoint> matched = new ArrayList<>();
                for (XBreakpoint bp : Ide.read(mgr::getAllBreakpoints))
                    if (bp instanceof XLineBreakpoint lb
                            && (file == null || lb.getFileUrl().equals(file.getUrl())
                                    && (line0 < 0 || lb.getLine() == line0)))
                        matched.add(bp);
                // Matches are collected under a read first, then removed in one write action on
                // the event thread.
                Ide.edtRun(() -> WriteAction.run(() -> {
                    for (XBreakpoint bp : matched) mgr.removeBreakpoint(bp);
                }));
                // The count is the number of breakpoints matched, which can be 0 when nothing
                // matched.
                return Json.obj("removed", matched.size());
            }
            default -> throw new IllegalArgumentException(
                    "action must be list, add, remove or remove_all");
        }
    }

    /**
     * The generic parameter ties the properties created by the type to the type passed to
     * addLineBreakpoint, so the raw type chosen by the caller can be used without a cast. The line
     * is 0-based.
     */
    private static <P extends XBreakpointProperties<?>> XLineBreakpoint<P> add(
            XBreakpointManager mgr, XLineBreakpointType<P> type, VirtualFile file, int line) {
        P props = type.createBreakpointProperties(file, line);
        return mgr.addLineBreakpoint(type, file.getUrl(), line, props);
    }

    /**
     * Resolves a relative path against the project base path when one exists. The lookup refreshes
     * the virtual file system, so files created outside the IDE are still found. A blank path or a
     * missing file raises IllegalArgumentException.
     */
    static VirtualFile file(Project p, String path) {
        if (path == null || path.isBlank()) throw new IllegalArgumentException("file is required");
        Path nio = Paths.get(path);
        if (!nio.isAbsolute() && p.getBasePath() != null)
            nio = Paths.get(p.getBasePath()).resolve(path);
        VirtualFile f = LocalFileSystem.getInstance()
                .refreshAndFindFileByNioFile(nio.normalize());
        if (f == null) throw new IllegalArgumentException("File not found: " + nio);
        return f;
    }
}

// Stand-in for the IDE's API: a project's debug sessions and breakpoints.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XDebuggerManager {
    private static final Map<Project, XDebuggerManager> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<XDebugSession> sessions = new CopyOnWriteArrayList<>();
    private final XBreakpointManager breakpoints = new XBreakpointManager();

    public static XDebuggerManager getInstance(Project project) {
        return ALL.computeIfAbsent(project, p -> new XDebuggerManager());
    }

    public XDebugSession[] getDebugSessions() { return sessions.toArray(new XDebugSession[0]); }

    /** The latest started session that is still there. */
    public XDebugSession getCurrentSession() {
        XDebugSession[] all = getDebugSessions();
        return all.length == 0 ? null : all[all.length - 1];
    }

    public XBreakpointManager getBreakpointManager() { return breakpoints; }

    /** Lists a started session (the stand-in's debug start calls it). */
    public void addSession(XDebugSession session) { sessions.add(session); }

    /** Drops a stopped session. */
    public void removeSession(XDebugSession session) { sessions.remove(session); }
}

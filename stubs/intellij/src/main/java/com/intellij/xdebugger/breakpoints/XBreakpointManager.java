// Stand-in for the IDE's API: a project's breakpoints.
package com.intellij.xdebugger.breakpoints;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XBreakpointManager {
    private final List<XBreakpoint<?>> breakpoints = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(
            XLineBreakpointType<T> type, String fileUrl, int line, T properties) {
        // The properties argument is not kept here. The IDE's breakpoint stores it and hands it
        // back from getProperties.
        XLineBreakpoint<T> bp = new XLineBreakpoint<>(this, type, fileUrl, line);
        breakpoints.add(bp);
        changed();
        return bp;
    }

    public XBreakpoint<?>[] getAllBreakpoints() { return breakpoints.toArray(new XBreakpoint<?>[0]); }

    public void removeBreakpoint(XBreakpoint<?> breakpoint) {
        if (breakpoints.remove(breakpoint)) changed();
    }

    /** Calls {@code listener} after every added, removed or changed breakpoint (running debug sessions). */
    public void addChangeListener(Runnable listener) { listeners.add(listener); }

    public void removeChangeListener(Runnable listener) { listeners.remove(listener); }

    void changed() {
        for (Runnable l : listeners) l.run();
    }
}

// Stand-in for the IDE's API: a kind of line breakpoint (per language).
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class XLineBreakpointType<P extends XBreakpointProperties> {
    private final String id;
    private final String title;
    private final int priority;

    protected XLineBreakpointType(String id, String title, int priority) {
        this.id = id;
        this.title = title;
        this.priority = priority;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public int getPriority() { return priority; }

    /** Whether a breakpoint of this type may go on {@code line} (0-based). */
    public abstract boolean canPutAt(VirtualFile file, int line, Project project);

    public abstract P createBreakpointProperties(VirtualFile file, int line);
}

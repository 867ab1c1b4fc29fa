// Stand-in for the IDE's API: a breakpoint on a line (0-based) of a file.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;

public final class XLineBreakpoint<P extends XBreakpointProperties> implements XBreakpoint<P> {
    private final XBreakpointManager manager;
    private final XLineBreakpointType<P> type;
    private final String fileUrl;
    private final int line;
    private volatile boolean enabled = true;
    private volatile String condition;

    XLineBreakpoint(XBreakpointManager manager, XLineBreakpointType<P> type, String fileUrl, int line) {
        this.manager = manager;
        this.type = type;
        this.fileUrl = fileUrl;
        this.line = line;
    }

    public XLineBreakpointType<P> getType() { return type; }

    public String getFileUrl() { return fileUrl; }

    /** The file's local path. */
    public String getPresentableFilePath() { return fileUrl.replaceFirst("^file://", ""); }

    public int getLine() { return line; }

    @Override public boolean isEnabled() { return enabled; }

    @Override
    public void setEnabled(boolean enabled) {
        // The manager's listeners are notified even when the value is unchanged; the IDE's
        // breakpoint fires a change only when the value differs.
        this.enabled = enabled;
        manager.changed();
    }

    @Override
    public XExpression getConditionExpression() {
        String c = condition;
        return c == null ? null : () -> c;
    }

    @Override
    public void setCondition(String condition) {
        this.condition = condition == null || condition.isBlank() ? null : condition;
        manager.changed();
    }
}

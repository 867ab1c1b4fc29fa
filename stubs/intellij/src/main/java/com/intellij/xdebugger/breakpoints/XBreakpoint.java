// Stand-in for the IDE's API: a breakpoint.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;

public interface XBreakpoint<P extends XBreakpointProperties> {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** The condition, or null when there is none. */
    XExpression getConditionExpression();

    void setCondition(String condition);
}

// Stand-in for the IDE's API: one debug session (see impl.JdiSession for the stand-in's JDI-based one).
package com.intellij.xdebugger;

import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

public interface XDebugSession {
    String getSessionName();

    RunContentDescriptor getRunContentDescriptor();

    boolean isStopped();

    boolean isSuspended();

    /** The top frame's position while suspended, else null. */
    XSourcePosition getCurrentPosition();

    XSuspendContext getSuspendContext();

    XStackFrame getCurrentStackFrame();

    void pause();

    void resume();

    void stepOver(boolean ignoreBreakpoints);

    void stepInto();

    void stepOut();

    void stop();
}

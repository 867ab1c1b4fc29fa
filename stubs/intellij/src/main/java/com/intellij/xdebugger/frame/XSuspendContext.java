// Stand-in for the IDE's API: what a suspended session shows (the thread it stopped in).
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
    public abstract XExecutionStack getActiveExecutionStack();
}

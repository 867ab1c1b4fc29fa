// Stand-in for the IDE's API: a breakpoint type's own settings (none in the stand-in).
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointProperties<T> {
}

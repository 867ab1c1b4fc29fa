// Stand-in for the IDE's API: a link shown in a debugger tree node.
package com.intellij.xdebugger.frame;

public abstract class XDebuggerTreeNodeHyperlink {
}

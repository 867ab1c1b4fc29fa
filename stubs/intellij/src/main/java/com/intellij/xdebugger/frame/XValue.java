// Stand-in for the IDE's API: a value in the debugger's tree.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
    public abstract void computePresentation(XValueNode node, XValuePlace place);
}

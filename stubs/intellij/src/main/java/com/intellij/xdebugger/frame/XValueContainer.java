// Stand-in for the IDE's API: something with child values (a frame, a value).
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {
    /** Adds the children to {@code node}; none by default. */
    public void computeChildren(XCompositeNode node) {
        node.addChildren(new XValueChildrenList(), true);
    }
}

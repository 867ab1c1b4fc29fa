// Stand-in for the IDE's API: the receiver of a container's children.
package com.intellij.xdebugger.frame;

import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;

public interface XCompositeNode {
    void addChildren(XValueChildrenList children, boolean last);

    /** The children given so far are all that will be; {@code remaining} more were left out. */
    void tooManyChildren(int remaining);

    void setAlreadySorted(boolean alreadySorted);

    void setErrorMessage(String message);

    void setErrorMessage(String message, XDebuggerTreeNodeHyperlink link);

    void setMessage(String message, Icon icon, SimpleTextAttributes attributes, XDebuggerTreeNodeHyperlink link);

    boolean isObsolete();
}

// Stand-in for the IDE's API: a stack frame; its children are its variables.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame extends XValueContainer {
    public XSourcePosition getSourcePosition() { return null; }

    public XDebuggerEvaluator getEvaluator() { return null; }

    public abstract void customizePresentation(ColoredTextContainer component);
}

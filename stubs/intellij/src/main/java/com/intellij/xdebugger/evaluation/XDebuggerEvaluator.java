// Stand-in for the IDE's API: evaluates expressions in a frame.
package com.intellij.xdebugger.evaluation;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XValue;

public abstract class XDebuggerEvaluator {
    public abstract void evaluate(String expression, XEvaluationCallback callback, XSourcePosition position);

    public interface XEvaluationCallback {
        void evaluated(XValue result);

        void errorOccurred(String errorMessage);
    }
}

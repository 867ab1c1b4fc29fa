// Stand-in for the IDE's API: a thread's stack.
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
    /** Adds the frames from {@code firstFrameIndex} on to {@code container}. */
    public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

    public interface XStackFrameContainer {
        void addStackFrames(List<? extends XStackFrame> frames, boolean last);

        void errorOccurred(String errorMessage);

        boolean isObsolete();
    }
}

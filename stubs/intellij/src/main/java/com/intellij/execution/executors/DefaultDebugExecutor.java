// Stand-in for the IDE's API: the "Debug" executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public final class DefaultDebugExecutor extends Executor {
    private static final DefaultDebugExecutor INSTANCE = new DefaultDebugExecutor();

    private DefaultDebugExecutor() { super("Debug"); }

    public static Executor getDebugExecutorInstance() { return INSTANCE; }
}

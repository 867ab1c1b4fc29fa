// Stand-in for the IDE's API: the plain "Run" executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public final class DefaultRunExecutor extends Executor {
    private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

    private DefaultRunExecutor() { super("Run"); }

    public static Executor getRunExecutorInstance() { return INSTANCE; }
}

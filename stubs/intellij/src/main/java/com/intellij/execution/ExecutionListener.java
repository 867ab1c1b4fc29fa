// Stand-in for the IDE's API: told (on ExecutionManager.EXECUTION_TOPIC) of started processes.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

public interface ExecutionListener {
    default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {}
}

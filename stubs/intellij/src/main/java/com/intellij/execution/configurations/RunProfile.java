// Stand-in for the IDE's API: what an ExecutionEnvironment runs.
package com.intellij.execution.configurations;

public interface RunProfile {
    String getName();
}

// Stand-in for the IDE's API: a way to start a configuration (run or debug).
package com.intellij.execution;

public abstract class Executor {
    private final String id;

    protected Executor(String id) { this.id = id; }

    public String getId() { return id; }
}

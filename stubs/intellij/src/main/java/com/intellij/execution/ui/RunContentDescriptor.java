// Stand-in for the IDE's API: a run's tab (name and process).
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public final class RunContentDescriptor {
    private final ProcessHandler handler;
    private final String displayName;

    public RunContentDescriptor(ProcessHandler handler, String displayName) {
        this.handler = handler;
        this.displayName = displayName;
    }

    public ProcessHandler getProcessHandler() { return handler; }

    public String getDisplayName() { return displayName; }
}

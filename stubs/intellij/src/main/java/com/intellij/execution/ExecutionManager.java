// Stand-in for the IDE's API: a project's running processes and the topic announcing new ones.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC =
            new Topic<>("configuration executed", ExecutionListener.class);
    private static final Map<Project, ExecutionManager> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<ProcessHandler> handlers = new ArrayList<>();

    public static ExecutionManager getInstance(Project project) {
        return ALL.computeIfAbsent(project, p -> new ExecutionManager());
    }

    public synchronized ProcessHandler[] getRunningProcesses() {
        handlers.removeIf(ProcessHandler::isProcessTerminated);
        return handlers.toArray(new ProcessHandler[0]);
    }

    /** Lists a started process until it ends (the stand-in's start of a configuration calls it). */
    public synchronized void add(ProcessHandler handler) { handlers.add(handler); }
}

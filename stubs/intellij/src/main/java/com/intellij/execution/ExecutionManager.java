// Stand-in for the IDE's API: a project's run and debug processes and the topic announcing new ones.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC =
            new Topic<>("configuration executed", ExecutionListener.class);
    private static final Map<Project, ExecutionManager> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private final RunContentManager tabs;

    private ExecutionManager(RunContentManager tabs) { this.tabs = tabs; }

    public static ExecutionManager getInstance(Project project) {
        return ALL.computeIfAbsent(project, p -> new ExecutionManager(RunContentManager.getInstance(p)));
    }

    /** The processes of all the project's run and debug tabs, ended ones included, as in the IDE. */
    public ProcessHandler[] getRunningProcesses() {
        return tabs.getAllDescriptors().stream()
                .map(RunContentDescriptor::getProcessHandler).toArray(ProcessHandler[]::new);
    }
}

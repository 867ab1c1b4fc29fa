// Stand-in for the IDE's API: a project's run tabs.
package com.intellij.execution.ui;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RunContentManager {
    private static final Map<Project, RunContentManager> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<RunContentDescriptor> descriptors = new ArrayList<>();

    public static RunContentManager getInstance(Project project) {
        return ALL.computeIfAbsent(project, p -> new RunContentManager());
    }

    public synchronized List<RunContentDescriptor> getAllDescriptors() { return new ArrayList<>(descriptors); }

    /** Adds a run's tab (the stand-in's start of a configuration calls it). */
    public synchronized void add(RunContentDescriptor descriptor) { descriptors.add(descriptor); }
}

// Stand-in for the IDE's API: identifies one run of an external system task.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;

import java.util.concurrent.atomic.AtomicLong;

public final class ExternalSystemTaskId {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final long seq = COUNTER.incrementAndGet();
    private final ProjectSystemId systemId;
    private final ExternalSystemTaskType type;
    private final String projectId;

    private ExternalSystemTaskId(ProjectSystemId systemId, ExternalSystemTaskType type, String projectId) {
        this.systemId = systemId;
        this.type = type;
        this.projectId = projectId;
    }

    /** A new id, different from every earlier one. */
    public static ExternalSystemTaskId create(ProjectSystemId systemId, ExternalSystemTaskType type, Project project) {
        return new ExternalSystemTaskId(systemId, type, getProjectId(project));
    }

    /** The id of a project as tasks name it: its base path. */
    public static String getProjectId(Project project) { return project.getBasePath(); }

    public String getIdeProjectId() { return projectId; }

    public ProjectSystemId getProjectSystemId() { return systemId; }

    public ExternalSystemTaskType getType() { return type; }

    @Override public String toString() { return systemId + ":" + type + ":" + seq; }
}

// Stand-in for the IDE's API: the external system tasks that are running.
package com.intellij.openapi.externalSystem.service.internal;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalSystemProcessingManager {
    private static final ExternalSystemProcessingManager INSTANCE = new ExternalSystemProcessingManager();
    private final Map<ExternalSystemTaskId, ExternalSystemTask> running = new ConcurrentHashMap<>();

    private ExternalSystemProcessingManager() {}

    public static ExternalSystemProcessingManager getInstance() { return INSTANCE; }

    /** The running task with this id, or null. */
    public ExternalSystemTask findTask(ExternalSystemTaskId id) { return running.get(id); }

    public void add(ExternalSystemTask task) { running.put(task.getId(), task); }

    public void remove(ExternalSystemTask task) { running.remove(task.getId()); }

    /** Cancels every running task of the project (see ExternalSystemTaskId.getProjectId). */
    public void cancelAll(String projectId) {
        for (ExternalSystemTask t : running.values()) if (t.getId().getIdeProjectId().equals(projectId)) t.cancel();
    }
}

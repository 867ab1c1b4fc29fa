// Stand-in for the IDE's API: starting external system (Gradle) runs.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ExternalSystemUtil {
    private ExternalSystemUtil() {}

    /** Runs the settings' tasks, then the script parameters, with the project's wrapper; returns at once. */
    public static void runTask(ExternalSystemTaskExecutionSettings settings, String executorId, Project project,
                               ProjectSystemId systemId, TaskCallback callback, ProgressExecutionMode mode,
                               boolean activateToolWindow) {
        // executorId, mode and activateToolWindow are ignored here: every run goes to the
        // background and no tool window opens, unlike the IDE.
        List<String> args = new ArrayList<>(settings.getTaskNames());
        String params = settings.getScriptParameters();
        if (params != null && !params.isBlank()) args.addAll(Arrays.asList(params.trim().split("\\s+")));
        ExternalSystemTaskId id = ExternalSystemTaskId.create(systemId, ExternalSystemTaskType.EXECUTE_TASK, project);
        new ExternalSystemTask(id, project.getBasePath(), args, callback).start();
    }

    /** Syncs the project: runs its wrapper with no task; returns at once. */
    public static void refreshProject(String externalProjectPath, ImportSpecBuilder spec) {
        Project project = spec.getProject();
        ExternalSystemTaskId id = ExternalSystemTaskId.create(spec.getSystemId(), ExternalSystemTaskType.RESOLVE_PROJECT, project);
        // externalProjectPath is ignored, so the sync always runs in the project's base path,
        // where the IDE syncs the linked project at that path.
        new ExternalSystemTask(id, project.getBasePath(), List.of(), null).start();
    }
}

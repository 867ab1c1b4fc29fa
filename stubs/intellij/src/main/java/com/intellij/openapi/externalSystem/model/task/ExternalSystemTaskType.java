// Stand-in for the IDE's API: what an external system task does.
package com.intellij.openapi.externalSystem.model.task;

public enum ExternalSystemTaskType {
    RESOLVE_PROJECT, EXECUTE_TASK
}

// Stand-in for the IDE's API: hears the progress and output of external system tasks.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.execution.process.ProcessOutputType;

public interface ExternalSystemTaskNotificationListener {
    default void onStart(ExternalSystemTaskId id) {}

    default void onTaskOutput(ExternalSystemTaskId id, String text, ProcessOutputType outputType) {}

    default void onSuccess(ExternalSystemTaskId id) {}

    default void onFailure(ExternalSystemTaskId id, Exception e) {}

    default void onCancel(ExternalSystemTaskId id) {}

    default void onEnd(ExternalSystemTaskId id) {}
}

// Stand-in for the IDE's API: how an external system task shows its progress (the stand-in runs all in the background).
package com.intellij.openapi.externalSystem.service.execution;

public enum ProgressExecutionMode {
    IN_BACKGROUND_ASYNC
}

// Stand-in for the IDE's API: told how an external system task run ended.
package com.intellij.openapi.externalSystem.task;

public interface TaskCallback {
    void onSuccess();

    void onFailure();
}

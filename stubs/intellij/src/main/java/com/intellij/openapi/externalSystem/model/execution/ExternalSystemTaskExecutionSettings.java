// Stand-in for the IDE's API: what an external system task run should do.
package com.intellij.openapi.externalSystem.model.execution;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds only these four values, whereas IntelliJ's class also keeps VM options and
 * environment variables.
 */
public final class ExternalSystemTaskExecutionSettings {
    private String externalProjectPath, externalSystemId, scriptParameters;
    private List<String> taskNames = new ArrayList<>();

    public String getExternalProjectPath() { return externalProjectPath; }

    public void setExternalProjectPath(String path) { externalProjectPath = path; }

    public String getExternalSystemIdString() { return externalSystemId; }

    public void setExternalSystemIdString(String id) { externalSystemId = id; }

    public List<String> getTaskNames() { return taskNames; }

    public void setTaskNames(List<String> names) { taskNames = new ArrayList<>(names); }

    public String getScriptParameters() { return scriptParameters; }

    public void setScriptParameters(String parameters) { scriptParameters = parameters; }
}

// Stand-in for the IDE's API: one run configuration, read from the project's .run/*.run.xml.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;

public final class RunnerAndConfigurationSettings {
    private final Project project;
    private final String name;
    private final ConfigurationType type;
    private final String command;
    private final boolean temporary;

    RunnerAndConfigurationSettings(Project project, String name, String typeId, String command, boolean temporary) {
        this.project = project;
        this.name = name;
        // This stub builds a new type from the id attribute, whereas IntelliJ looks up the
        // registered type.
        this.type = new ConfigurationType(typeId);
        this.command = command;
        this.temporary = temporary;
    }

    public String getName() { return name; }

    public ConfigurationType getType() { return type; }

    public boolean isTemporary() { return temporary; }

    Project getProject() { return project; }

    /** The shell command (SCRIPT_TEXT), or null. */
    String getCommand() { return command; }
}

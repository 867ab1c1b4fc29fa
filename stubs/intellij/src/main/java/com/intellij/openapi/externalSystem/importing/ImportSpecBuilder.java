// Stand-in for the IDE's API: what a project refresh (Gradle sync) applies to.
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.project.Project;

public final class ImportSpecBuilder {
    private final Project project;
    private final ProjectSystemId systemId;

    public ImportSpecBuilder(Project project, ProjectSystemId systemId) {
        this.project = project;
        this.systemId = systemId;
    }

    /**
     * The mode is ignored here, whereas IntelliJ's builder records it for the refresh.
     */
    public ImportSpecBuilder use(ProgressExecutionMode mode) { return this; }

    public Project getProject() { return project; }

    public ProjectSystemId getSystemId() { return systemId; }
}

// Stand-in for the IDE's API: a DataContext that holds just a project.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

public final class SimpleDataContext {
    private SimpleDataContext() {}

    public static DataContext getProjectContext(Project project) {
        return id -> DataContext.PROJECT.equals(id) ? project : null;
    }
}

// Stand-in for the IDE's API: opening a folder as a project.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ProjectUtil {
    private ProjectUtil() {}

    /** Opens the folder (or returns the project already open there); null if it is not a folder. */
    public static Project openOrImport(Path file, Project projectToClose, boolean forceOpenInNewFrame) {
        if (!Files.isDirectory(file)) return null;
        return ProjectManager.getInstance().open(file);
    }
}

// Stand-in for the IDE's API: the projects' windows (a plain panel per project, never shown).
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    private WindowManager() {}

    public static WindowManager getInstance() { return INSTANCE; }

    /** The project's frame; null when the project is not open. */
    public IdeFrame getIdeFrame(Project project) {
        if (!Arrays.asList(ProjectManager.getInstance().getOpenProjects()).contains(project)) return null;
        return project.service(IdeFrame.class, () -> {
            JPanel panel = new JPanel();
            panel.putClientProperty(DataContext.PROJECT, project);
            return () -> panel;
        });
    }
}

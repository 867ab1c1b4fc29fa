// Stand-in for the IDE's API: the list of open projects.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private static final Logger LOG = Logger.getInstance(ProjectManager.class);
    private final List<Project> open = new CopyOnWriteArrayList<>();

    private ProjectManager() {}

    public static ProjectManager getInstance() { return INSTANCE; }

    public Project[] getOpenProjects() { return open.toArray(new Project[0]); }

    /** Opens {@code folder} as a project, or returns the project already open there. */
    public synchronized Project open(Path folder) {
        Path dir = folder.toAbsolutePath().normalize();
        String base = dir.toString().replace('\\', '/');
        for (Project p : open) if (p.getBasePath().equals(base)) return p;
        Project p = new Project(dir);
        Disposer.register(ApplicationManager.getApplication(), p);
        // No ProjectManager.TOPIC events are published when a project opens or closes here, unlike
        // the IDE.
        open.add(p);
        p.initialized = true;
        LOG.info("project opened: " + p.getName() + " (" + base + ")");
        return p;
    }

    public boolean closeAndDispose(Project project) {
        if (!open.remove(project)) return false;
        Disposer.dispose(project);
        LOG.info("project closed: " + project.getName());
        return true;
    }
}

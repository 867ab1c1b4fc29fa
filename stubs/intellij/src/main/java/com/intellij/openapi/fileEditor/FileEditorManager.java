// Stand-in for the IDE's API: the files open in a project's editor tabs.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FileEditorManager {
    private final Set<VirtualFile> open = new LinkedHashSet<>();

    public static FileEditorManager getInstance(Project project) {
        return project.service(FileEditorManager.class, FileEditorManager::new);
    }

    public synchronized VirtualFile[] getOpenFiles() { return open.toArray(new VirtualFile[0]); }

    synchronized void open(VirtualFile file) {
        open.add(file);
    }
}

// Stand-in for the IDE's API: a place in a file to open in the editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this.project = project;
        this.file = file;
    }

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1, -1);
    }

    /** Opens the file in the project's editor (loading its document, if it is text). */
    public void navigate(boolean requestFocus) {
        FileDocumentManager.getInstance().getDocument(file);
        FileEditorManager.getInstance(project).open(file);
    }
}

// Stand-in for the IDE's API: a file or folder of the local file system, one object per path.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileEditor.FileDocumentManager;

import java.nio.file.Files;
import java.nio.file.Path;

public final class VirtualFile {
    private final Path path;
    private final String text;

    VirtualFile(Path path) {
        this.path = path;
        this.text = path.toString().replace('\\', '/');
    }

    public String getPath() { return text; }

    public String getUrl() { return "file://" + text; }

    public String getName() { return path.getFileName() == null ? text : path.getFileName().toString(); }

    public boolean isDirectory() { return Files.isDirectory(path); }

    public boolean isValid() { return Files.exists(path); }

    public Path toNioPath() { return path; }

    /** Brings the IDE's view of this file (and, if recursive, what is under it) up to date with the disk. */
    public void refresh(boolean asynchronous, boolean recursive) {
        LocalFileSystem.getInstance().forget(this, recursive);
        FileDocumentManager.getInstance().syncWithDisk(this, recursive);
    }

    @Override public boolean equals(Object o) { return o instanceof VirtualFile v && v.text.equals(text); }

    @Override public int hashCode() { return text.hashCode(); }

    @Override public String toString() { return "file://" + text; }
}

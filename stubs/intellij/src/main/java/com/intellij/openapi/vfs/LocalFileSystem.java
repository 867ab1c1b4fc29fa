// Stand-in for the IDE's API: finds VirtualFiles on the local disk (cached, one per path).
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();
    private final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

    private LocalFileSystem() {}

    public static LocalFileSystem getInstance() { return INSTANCE; }

    public VirtualFile findFileByPath(String path) {
        return refreshAndFindFileByNioFile(Paths.get(path));
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return refreshAndFindFileByNioFile(Paths.get(path));
    }

    public VirtualFile refreshAndFindFileByNioFile(Path path) {
        Path p = path.toAbsolutePath().normalize();
        if (!Files.exists(p)) {
            files.remove(p);
            return null;
        }
        return files.computeIfAbsent(p, VirtualFile::new);
    }

    /** Drops the cached files under {@code root} (only {@code root} unless recursive) that are gone from disk. */
    void forget(VirtualFile root, boolean recursive) {
        Path r = root.toNioPath();
        files.keySet().removeIf(p -> (p.equals(r) || recursive && p.startsWith(r)) && !Files.exists(p));
    }
}

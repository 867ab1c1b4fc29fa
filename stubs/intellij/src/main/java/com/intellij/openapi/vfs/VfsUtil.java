// Stand-in for the IDE's API: refreshing VirtualFiles from the disk.
package com.intellij.openapi.vfs;

public final class VfsUtil {
    private VfsUtil() {}

    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
        for (VirtualFile f : files) f.refresh(async, recursive);
    }
}

// Stand-in for the IDE's API: where the IDE keeps its files.
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
    private PathManager() {}

    /** The system property idea.log.path, else a folder under java.io.tmpdir; created. */
    public static String getLogPath() {
        String path = System.getProperty("idea.log.path");
        if (path == null) path = new File(System.getProperty("java.io.tmpdir"), "standin-studio/log").getPath();
        File dir = new File(path).getAbsoluteFile();
        dir.mkdirs();
        return dir.getPath();
    }
}

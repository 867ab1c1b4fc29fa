// Stand-in for the IDE's API: a line (0-based) in a file.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
    VirtualFile getFile();

    int getLine();
}

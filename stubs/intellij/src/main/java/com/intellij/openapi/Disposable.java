// Stand-in for the IDE's API: something that frees its resources when disposed (see Disposer).
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}

// Stand-in for the IDE's API: application start-up and shut-down events (see com.intellij.standin.Launcher).
package com.intellij.ide;

import java.util.List;

public interface AppLifecycleListener {
    default void appFrameCreated(List<String> commandLineArgs) {}

    default void appStarted() {}

    default void appClosing() {}
}

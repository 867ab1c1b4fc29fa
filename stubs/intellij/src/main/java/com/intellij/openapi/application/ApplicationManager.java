// Stand-in for the IDE's API: holds the one Application.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static Application app;

    private ApplicationManager() {}

    public static synchronized Application getApplication() {
        if (app == null) app = new Application();
        return app;
    }
}

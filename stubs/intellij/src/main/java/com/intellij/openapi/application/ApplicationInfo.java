// Stand-in for the IDE's API: the product's name and build.
package com.intellij.openapi.application;

public final class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    /** A build number. */
    public static final class BuildNumber {
        private final String text;

        BuildNumber(String text) { this.text = text; }

        public String asString() { return text; }
    }

    private ApplicationInfo() {}

    public static ApplicationInfo getInstance() { return INSTANCE; }

    public String getFullApplicationName() { return "Stand-in Studio 0.2"; }

    public BuildNumber getBuild() { return new BuildNumber("SI-0.2.0"); }
}

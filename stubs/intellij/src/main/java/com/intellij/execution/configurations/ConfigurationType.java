// Stand-in for the IDE's API: the kind of a run configuration.
package com.intellij.execution.configurations;

public final class ConfigurationType {
    private final String id;

    public ConfigurationType(String id) { this.id = id; }

    public String getId() { return id; }

    /** The id in words: "ShConfigurationType" gives "Sh", "AndroidRunConfigurationType" "Android Run". */
    public String getDisplayName() {
        String base = id.replaceFirst("ConfigurationType$", "");
        return (base.isEmpty() ? id : base).replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
    }
}

// Stand-in for the IDE's API: one start of a run profile.
package com.intellij.execution.runners;

import com.intellij.execution.configurations.RunProfile;

public final class ExecutionEnvironment {
    private final RunProfile profile;

    public ExecutionEnvironment(RunProfile profile) { this.profile = profile; }

    public RunProfile getRunProfile() { return profile; }
}

// Stand-in for the IDE's API: a piece of a process's output, or its end.
package com.intellij.execution.process;

public class ProcessEvent {
    private final String text;
    private final int exitCode;

    public ProcessEvent(ProcessHandler source, String text) {
        this.text = text;
        this.exitCode = 0;
    }

    public ProcessEvent(ProcessHandler source, int exitCode) {
        this.text = null;
        this.exitCode = exitCode;
    }

    public String getText() { return text; }

    public int getExitCode() { return exitCode; }
}

// Stand-in for the IDE's API: a listener to a ProcessHandler's output and end.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessListener {
    /** A piece of output; {@code outputType} is a ProcessOutputType (STDOUT, STDERR or SYSTEM). */
    default void onTextAvailable(ProcessEvent event, Key outputType) {}

    default void processTerminated(ProcessEvent event) {}
}

// Stand-in for the IDE's API: starts a run configuration's shell command (SCRIPT_TEXT) in the project folder.
package com.intellij.execution;

import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.impl.JdiSession;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class ProgramRunnerUtil {
    private ProgramRunnerUtil() {}

    /**
     * Starts the command with the system shell behind an OSProcessHandler. With the debug executor the
     * JVMs it starts carry a JDWP agent (JAVA_TOOL_OPTIONS) and a debug session attaches to it.
     */
    public static void executeConfiguration(RunnerAndConfigurationSettings settings, Executor executor) {
        Project project = settings.getProject();
        String command = settings.getCommand();
        // This stub starts only a configuration's SCRIPT_TEXT shell command and throws when there
        // is none, whereas IntelliJ's ProgramRunnerUtil starts a configuration of any type through
        // its program runner.
        if (command == null || command.isBlank())
            throw new IllegalStateException("Run configuration '" + settings.getName()
                    + "' has no command this IDE can start (SCRIPT_TEXT).");
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        if (project.getBasePath() != null) pb.directory(new File(project.getBasePath()));
        boolean debug = executor == DefaultDebugExecutor.getDebugExecutorInstance();
        int port = debug ? freePort() : 0;
        if (debug) {
            String old = System.getenv("JAVA_TOOL_OPTIONS");
            pb.environment().put("JAVA_TOOL_OPTIONS", "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,"
                    + "address=127.0.0.1:" + port + (old == null ? "" : " " + old));
        }
        OSProcessHandler handler;
        try {
            handler = new OSProcessHandler(pb.start(), command);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start '" + command + "': " + e.getMessage(), e);
        }
        RunContentDescriptor descriptor = new RunContentDescriptor(handler, settings.getName());
        RunContentManager.getInstance(project).add(descriptor);
        project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processStarted(
                executor.getId(), new ExecutionEnvironment(settings::getName), handler);
        if (debug) JdiSession.start(project, settings.getName(), descriptor, handler, port);
        handler.startNotify();
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for the IDE's API: one Gradle run, done with the project's own wrapper (gradlew).
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.service.internal.ExternalSystemProcessingManager;
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.util.Key;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs {@code <base path>/gradlew args...} in the base path, off the event thread, and reports to the
 * notification listeners: onStart, onTaskOutput per chunk, onSuccess / onFailure / onCancel, onEnd.
 */
public final class ExternalSystemTask {
    private static final Logger LOG = Logger.getInstance(ExternalSystemTask.class);
    private final ExternalSystemTaskId id;
    private final Path dir;
    private final List<String> args;
    private final TaskCallback callback;
    private volatile OSProcessHandler handler;
    private volatile boolean cancelled, ended;

    public ExternalSystemTask(ExternalSystemTaskId id, String basePath, List<String> args, TaskCallback callback) {
        this.id = id;
        this.dir = Paths.get(basePath);
        this.args = args;
        this.callback = callback;
    }

    public ExternalSystemTaskId getId() { return id; }

    /** Starts the run on its own thread and returns at once. */
    public void start() {
        ExternalSystemProcessingManager.getInstance().add(this);
        Thread t = new Thread(this::execute, "Gradle " + id);
        t.setDaemon(true);
        t.start();
    }

    private void execute() {
        var listeners = ExternalSystemProgressNotificationManager.getInstance();
        listeners.fire(l -> l.onStart(id));
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        // A project with no wrapper script fails below, whereas the IDE can also run Gradle from a
        // local or bundled distribution.
        Path wrapper = dir.resolve(windows ? "gradlew.bat" : "gradlew");
        if (cancelled) {
            end(null);
            return;
        }
        if (!Files.isRegularFile(wrapper)) {
            end(new Exception("no Gradle wrapper at " + wrapper));
            return;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(wrapper.toString());
        cmd.addAll(args);
        LOG.info("Gradle " + id.getType() + " started: " + String.join(" ", cmd));
        Process process;
        try {
            process = new ProcessBuilder(cmd).directory(dir.toFile()).start();
        } catch (IOException e) {
            end(e);
            return;
        }
        OSProcessHandler h = new OSProcessHandler(process, String.join(" ", cmd));
        h.addProcessListener(new ProcessListener() {
            @Override
            public void onTextAvailable(ProcessEvent event, Key outputType) {
                if (outputType == ProcessOutputType.STDOUT || outputType == ProcessOutputType.STDERR)
                    listeners.fire(l -> l.onTaskOutput(id, event.getText(), (ProcessOutputType) outputType));
            }

            @Override
            public void processTerminated(ProcessEvent event) {
                int code = event.getExitCode();
                end(code == 0 ? null : new Exception("Gradle exited with code " + code));
            }
        });
        handler = h;
        h.startNotify();
        if (cancelled) h.destroyProcess();
    }

    /** Reports the outcome: cancelled, success (no failure) or failure. */
    private void end(Exception failure) {
        ended = true;
        ExternalSystemProcessingManager.getInstance().remove(this);
        var listeners = ExternalSystemProgressNotificationManager.getInstance();
        if (cancelled) listeners.fire(l -> l.onCancel(id));
        else if (failure == null) listeners.fire(l -> l.onSuccess(id));
        else listeners.fire(l -> l.onFailure(id, failure));
        listeners.fire(l -> l.onEnd(id));
        LOG.info("Gradle " + id.getType() + " " + (cancelled ? "cancelled" : failure == null ? "succeeded"
                : "failed: " + failure.getMessage()));
        if (callback != null) {
            if (failure == null && !cancelled) callback.onSuccess();
            else callback.onFailure();
        }
    }

    /** Stops the wrapper's process (and its children); false if the run has already ended. */
    public boolean cancel() {
        if (ended) return false;
        cancelled = true;
        OSProcessHandler h = handler;
        if (h != null) h.destroyProcess();
        return true;
    }
}

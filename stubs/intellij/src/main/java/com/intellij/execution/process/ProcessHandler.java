// Stand-in for the IDE's API: a started process seen through its listeners.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public abstract class ProcessHandler {
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile boolean startNotified;
    private volatile boolean terminated;

    public void addProcessListener(ProcessListener listener) { listeners.add(listener); }

    /** Marks the process started; subclasses then begin delivering its output. */
    public void startNotify() {
        startNotified = true;
    }

    public boolean isStartNotified() { return startNotified; }

    public boolean isProcessTerminated() { return terminated; }

    public abstract void destroyProcess();

    /** Waits until the end has been delivered to the listeners. */
    public boolean waitFor() {
        try {
            ended.await();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    protected void notifyTextAvailable(String text, Key<?> outputType) {
        ProcessEvent event = new ProcessEvent(this, text);
        for (ProcessListener l : listeners) l.onTextAvailable(event, outputType);
    }

    protected void notifyProcessTerminated(int exitCode) {
        if (terminated) return;
        terminated = true;
        ProcessEvent event = new ProcessEvent(this, exitCode);
        for (ProcessListener l : listeners) l.processTerminated(event);
        ended.countDown();
    }
}

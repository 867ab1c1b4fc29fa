// Stand-in for the IDE's API: the listeners to external system task progress.
package com.intellij.openapi.externalSystem.service.notification;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ExternalSystemProgressNotificationManager {
    private static final ExternalSystemProgressNotificationManager INSTANCE = new ExternalSystemProgressNotificationManager();
    private final List<ExternalSystemTaskNotificationListener> listeners = new CopyOnWriteArrayList<>();

    private ExternalSystemProgressNotificationManager() {}

    public static ExternalSystemProgressNotificationManager getInstance() { return INSTANCE; }

    /** Adds the listener until {@code parent} is disposed. */
    public void addNotificationListener(ExternalSystemTaskNotificationListener listener, Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    /** Tells every listener; one that throws does not stop the others. */
    public void fire(Consumer<ExternalSystemTaskNotificationListener> event) {
        for (ExternalSystemTaskNotificationListener l : listeners) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                Logger.getInstance(ExternalSystemProgressNotificationManager.class).error("task listener failed", e);
            }
        }
    }
}

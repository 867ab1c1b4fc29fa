// Stand-in for the IDE's API: an open project (a folder), with its own message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class Project implements Disposable {
    private final String name;
    private final String basePath;
    private final MessageBus bus = new MessageBus();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    volatile boolean initialized;
    private volatile boolean disposed;

    Project(Path folder) {
        this.name = folder.getFileName() == null ? folder.toString() : folder.getFileName().toString();
        this.basePath = folder.toString().replace('\\', '/');
    }

    public String getName() { return name; }

    public String getBasePath() { return basePath; }

    public boolean isInitialized() { return initialized && !disposed; }

    public boolean isDisposed() { return disposed; }

    public MessageBus getMessageBus() { return bus; }

    /** The stand-in's per-project objects (editors, frame), made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> type, Supplier<T> create) {
        return (T) services.computeIfAbsent(type, k -> create.get());
    }

    @Override
    public void dispose() {
        // Services are dropped without being disposed, unlike the IDE, which disposes Disposable
        // services along with the project.
        disposed = true;
        services.clear();
    }

    @Override
    public String toString() { return "Project '" + name + "' " + basePath; }
}

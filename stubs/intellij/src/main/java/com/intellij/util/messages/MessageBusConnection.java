// Stand-in for the IDE's API: one subscriber's link to a MessageBus; dropped when disposed.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps handlers per topic for its MessageBus; dispose removes it from the bus's connections.
 */
public final class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    final Map<Topic<?>, List<Object>> handlers = new ConcurrentHashMap<>();

    MessageBusConnection(MessageBus bus) { this.bus = bus; }

    public <L> void subscribe(Topic<L> topic, L handler) {
        handlers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @Override
    public void dispose() { bus.connections.remove(this); }
}

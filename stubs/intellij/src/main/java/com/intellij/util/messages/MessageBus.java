// Stand-in for the IDE's API: delivers a topic's events to every subscribed listener, synchronously.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
    final List<MessageBusConnection> connections = new CopyOnWriteArrayList<>();

    /** A connection that lives until {@code parent} is disposed. */
    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection c = new MessageBusConnection(this);
        connections.add(c);
        Disposer.register(parent, c);
        return c;
    }

    /** A proxy of the topic's listener interface whose calls go to every subscribed listener. */
    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "publisher of " + topic;
                };
            }
            // Only this bus's own connections are reached. The IDE's bus also passes a topic's
            // events to child buses when the topic's broadcast direction asks for that.
            for (MessageBusConnection c : connections) {
                List<Object> handlers = c.handlers.get(topic);
                if (handlers == null) continue;
                for (Object h : handlers) {
                    try {
                        method.invoke(h, args);
                    } catch (InvocationTargetException e) {
                        Logger.getInstance(MessageBus.class).error(topic + " listener failed", e.getCause());
                    }
                }
            }
            return null;
        });
    }
}

// Stand-in for the IDE's API: a message bus topic, named by its listener interface.
package com.intellij.util.messages;

public final class Topic<L> {
    private final String displayName;
    private final Class<L> listenerClass;

    public Topic(String displayName, Class<L> listenerClass) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() { return listenerClass; }

    @Override public String toString() { return displayName; }
}

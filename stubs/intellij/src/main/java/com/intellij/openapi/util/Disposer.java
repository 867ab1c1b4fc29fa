// Stand-in for the IDE's API: the tree of Disposables; disposing one disposes its children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();

    private Disposer() {}

    public static Disposable newDisposable(String name) {
        return new Disposable() {
            @Override public void dispose() {}
            @Override public String toString() { return name; }
        };
    }

    public static void register(Disposable parent, Disposable child) {
        synchronized (CHILDREN) {
            Disposable old = PARENT.put(child, parent);
            if (old != null) CHILDREN.get(old).remove(child);
            CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        }
    }

    /** Disposes the children (newest first, each with its own children), then the Disposable itself. */
    public static void dispose(Disposable d) {
        List<Disposable> kids;
        synchronized (CHILDREN) {
            kids = CHILDREN.remove(d);
            Disposable parent = PARENT.remove(d);
            if (parent != null && CHILDREN.get(parent) != null) CHILDREN.get(parent).remove(d);
        }
        if (kids != null) for (int i = kids.size() - 1; i >= 0; i--) dispose(kids.get(i));
        d.dispose();
    }
}

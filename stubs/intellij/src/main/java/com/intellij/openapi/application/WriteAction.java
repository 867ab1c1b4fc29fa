// Stand-in for the IDE's API: runs a change of the model as a write action (here: one at a time).
package com.intellij.openapi.application;

import java.util.function.Supplier;

public final class WriteAction {
    private static final Object LOCK = new Object();

    private WriteAction() {}

    public static <T> T compute(Supplier<T> action) {
        synchronized (LOCK) {
            return action.get();
        }
    }

    public static void run(Runnable action) {
        synchronized (LOCK) {
            action.run();
        }
    }
}

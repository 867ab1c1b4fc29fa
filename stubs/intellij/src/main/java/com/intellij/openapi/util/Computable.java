// Stand-in for the IDE's API: a computation that returns a value (used by read actions).
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
    T compute();
}

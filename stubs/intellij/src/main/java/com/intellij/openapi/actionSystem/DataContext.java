// Stand-in for the IDE's API: what an action runs on, looked up by id (the stand-in knows "project").
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataContext {
    String PROJECT = "project";

    Object getData(String dataId);
}

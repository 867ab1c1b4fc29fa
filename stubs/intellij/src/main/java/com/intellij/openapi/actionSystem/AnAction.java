// Stand-in for the IDE's API: a named IDE command.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final String text;

    protected AnAction(String text) { this.text = text; }

    public String getTemplateText() { return text; }

    /** Performs the command in {@code context} (see ActionUtil.invokeAction). */
    public abstract void actionPerformed(DataContext context);
}

// Stand-in for the IDE's API: performing an action for a component's or a DataContext's project.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;
import java.awt.event.InputEvent;

import javax.swing.JComponent;

public final class ActionUtil {
    private ActionUtil() {}

    /** Performs the action for the project held (as client property "project") by the component or its parents. */
    public static void invokeAction(AnAction action, JComponent component, String place, InputEvent event, Runnable onDone) {
        DataContext context = id -> {
            for (Component c = component; c != null; c = c.getParent())
                if (c instanceof JComponent j && j.getClientProperty(id) != null) return j.getClientProperty(id);
            return null;
        };
        invokeAction(action, context, place, event, onDone);
    }

    public static void invokeAction(AnAction action, DataContext context, String place, InputEvent event, Runnable onDone) {
        action.actionPerformed(context);
        if (onDone != null) onDone.run();
    }
}

// Stand-in for the IDE's API: a project's window.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface IdeFrame {
    JComponent getComponent();
}

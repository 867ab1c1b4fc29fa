// Stand-in for the IDE's API: something that takes text fragments with attributes (a tree cell, a label).
package com.intellij.ui;

import javax.swing.Icon;

public interface ColoredTextContainer {
    void append(String fragment, SimpleTextAttributes attributes);

    void append(String fragment, SimpleTextAttributes attributes, Object tag);

    void setIcon(Icon icon);

    void setToolTipText(String text);
}

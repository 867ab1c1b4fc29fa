// Stand-in for the IDE's API: how a text fragment looks.
package com.intellij.ui;

public final class SimpleTextAttributes {
    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes();
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes();

    private SimpleTextAttributes() {}
}

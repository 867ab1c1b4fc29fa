// Stand-in for the IDE's API: a named text style of the colour scheme (only passed around here).
package com.intellij.openapi.editor.colors;

public final class TextAttributesKey {
    private TextAttributesKey() {}
}

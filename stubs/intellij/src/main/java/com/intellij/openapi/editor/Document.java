// Stand-in for the IDE's API: the text of a file as the editor holds it in memory.
package com.intellij.openapi.editor;

public final class Document {
    private volatile String text;

    public Document(String text) { this.text = text; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}

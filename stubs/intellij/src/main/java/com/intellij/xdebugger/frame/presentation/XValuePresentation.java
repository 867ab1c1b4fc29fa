// Stand-in for the IDE's API: a value's type and rendered text.
package com.intellij.xdebugger.frame.presentation;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * Like the IDE's class, getType defaults to null, but this stub lacks its separator and show-name
 * hooks.
 */
public abstract class XValuePresentation {
    public String getType() { return null; }

    public abstract void renderValue(XValueTextRenderer renderer);

    public interface XValueTextRenderer {
        void renderValue(String value);

        void renderStringValue(String value);

        void renderNumericValue(String value);

        void renderKeywordValue(String value);

        void renderValue(String value, TextAttributesKey key);

        void renderStringValue(String value, String additionalSpecialCharsToHighlight, int maxLength);

        void renderComment(String comment);

        void renderSpecialSymbol(String symbol);

        void renderError(String error);
    }
}

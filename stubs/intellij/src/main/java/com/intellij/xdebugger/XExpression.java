// Stand-in for the IDE's API: an expression's text (a breakpoint condition).
package com.intellij.xdebugger;

public interface XExpression {
    String getExpression();
}

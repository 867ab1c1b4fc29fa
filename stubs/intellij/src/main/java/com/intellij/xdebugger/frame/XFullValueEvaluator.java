// Stand-in for the IDE's API: computes a value's full text on demand.
package com.intellij.xdebugger.frame;

public abstract class XFullValueEvaluator {
}

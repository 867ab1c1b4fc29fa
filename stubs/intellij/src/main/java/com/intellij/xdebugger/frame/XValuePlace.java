// Stand-in for the IDE's API: where a value is shown.
package com.intellij.xdebugger.frame;

public enum XValuePlace { TREE }

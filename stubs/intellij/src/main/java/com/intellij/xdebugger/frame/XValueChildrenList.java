// Stand-in for the IDE's API: named child values.
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps paired names and values only; unlike the IDE's list, it has no value groups.
 */
public final class XValueChildrenList {
    private final List<String> names = new ArrayList<>();
    private final List<XValue> values = new ArrayList<>();

    public void add(String name, XValue value) {
        names.add(name);
        values.add(value);
    }

    public int size() { return names.size(); }

    public String getName(int i) { return names.get(i); }

    public XValue getValue(int i) { return values.get(i); }
}

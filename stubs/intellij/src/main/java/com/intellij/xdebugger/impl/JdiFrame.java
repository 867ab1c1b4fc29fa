// Stand-in for the IDE's debugger: a stack frame of a JdiSession, its variables (JDI values) and a small
// evaluator (a local variable, `this`, or a dotted field path from them). Kept small; not the project's own.
package com.intellij.xdebugger.impl;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.CharValue;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;

import java.util.List;

final class JdiFrame extends XStackFrame {
    private static final int MAX_ELEMENTS = 100;
    private final ThreadReference thread;
    private final int index;
    private final Location location;
    private final XSourcePosition position;

    JdiFrame(JdiSession session, ThreadReference thread, int index, Location location) {
        this.thread = thread;
        this.index = index;
        this.location = location;
        this.position = session.position(location);
    }

    /** "method:line, Class (package)". */
    @Override
    public void customizePresentation(ColoredTextContainer c) {
        String type = location.declaringType().name();
        int dot = type.lastIndexOf('.');
        c.append(location.method().name() + ":" + location.lineNumber() + ", " + type.substring(dot + 1),
                SimpleTextAttributes.REGULAR_ATTRIBUTES);
        if (dot > 0) c.append(" (" + type.substring(0, dot) + ")", SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }

    @Override public XSourcePosition getSourcePosition() { return position; }

    /** {@code this} and the visible local variables. */
    @Override
    public void computeChildren(XCompositeNode node) {
        try {
            StackFrame f = thread.frame(index);
            XValueChildrenList list = new XValueChildrenList();
            ObjectReference self = f.thisObject();
            if (self != null) list.add("this", new JdiValue(self.referenceType().name(), self));
            try {
                for (LocalVariable v : f.visibleVariables()) list.add(v.name(), new JdiValue(v.typeName(), f.getValue(v)));
            } catch (AbsentInformationException e) {
                // compiled without -g: no local variable names
            }
            node.addChildren(list, true);
        } catch (IncompatibleThreadStateException | InvalidStackFrameException | VMDisconnectedException e) {
            node.setErrorMessage("The thread is not suspended.");
        }
    }

    @Override
    public XDebuggerEvaluator getEvaluator() {
        return new XDebuggerEvaluator() {
            @Override
            public void evaluate(String expression, XEvaluationCallback callback, XSourcePosition where) {
                String expr = expression.strip();
                // Only a name or a dotted name path gets through. The IDE's evaluator takes any
                // Java expression, method calls and operators included.
                if (!expr.matches("[\\w$]+(\\.[\\w$]+)*")) {
                    callback.errorOccurred("This debugger evaluates only a local variable, 'this' or a field path "
                            + "from them (a.b.c).");
                    return;
                }
                String[] parts = expr.split("\\.");
                try {
                    StackFrame f = thread.frame(index);
                    Value v;
                    String type;
                    if (parts[0].equals("this")) {
                        v = f.thisObject();
                        if (v == null) {
                            callback.errorOccurred("'this' is not available in a static method.");
                            return;
                        }
                        type = ((ObjectReference) v).referenceType().name();
                    } else {
                        LocalVariable lv = f.visibleVariableByName(parts[0]);
                        if (lv == null) {
                            callback.errorOccurred("Unknown variable '" + parts[0] + "'.");
                            return;
                        }
                        v = f.getValue(lv);
                        type = lv.typeName();
                    }
                    for (int i = 1; i < parts.length; i++) {
                        if (!(v instanceof ObjectReference o) || v instanceof ArrayReference) {
                            callback.errorOccurred("'" + String.join(".", List.of(parts).subList(0, i)) + "' is "
                                    + (v == null ? "null" : "not an object") + ".");
                            return;
                        }
                        Field field = o.referenceType().fieldByName(parts[i]);
                        if (field == null) {
                            callback.errorOccurred("No field '" + parts[i] + "' in " + o.referenceType().name() + ".");
                            return;
                        }
                        v = o.getValue(field);
                        type = field.typeName();
                    }
                    callback.evaluated(new JdiValue(type, v));
                } catch (AbsentInformationException e) {
                    callback.errorOccurred("No local variable information (compiled without -g).");
                } catch (IncompatibleThreadStateException | InvalidStackFrameException | VMDisconnectedException e) {
                    callback.errorOccurred("The thread is not suspended.");
                }
            }
        };
    }

    /** A JDI value: strings quoted, primitives as they are, other objects by type and id; children are fields. */
    private static final class JdiValue extends XValue {
        private final String declaredType;
        private final Value value;

        JdiValue(String declaredType, Value value) {
            this.declaredType = declaredType;
            this.value = value;
        }

        @Override
        public void computePresentation(XValueNode node, XValuePlace place) {
            try {
                String type = value == null ? declaredType : value.type().name();
                String text;
                boolean children = false;
                if (value == null) text = "null";
                else if (value instanceof StringReference s) text = '"' + s.value() + '"';
                else if (value instanceof CharValue c) text = "'" + c.value() + "'";
                else if (value instanceof ArrayReference a) {
                    text = type.replaceFirst("\\[]", "[" + a.length() + "]") + "@" + a.uniqueID();
                    children = a.length() > 0;
                } else if (value instanceof ObjectReference o) {
                    // Any other object shows as its simple type name and id, with its raw instance
                    // fields as children. The IDE also applies type renderers, so that a list,
                    // say, shows its size and its elements.
                    text = type.substring(type.lastIndexOf('.') + 1) + "@" + o.uniqueID();
                    children = o.referenceType().allFields().stream().anyMatch(f -> !f.isStatic());
                } else text = value.toString();
                node.setPresentation(null, type, text, children);
            } catch (RuntimeException e) {
                node.setPresentation(null, declaredType, "<" + e.getMessage() + ">", false);
            }
        }

        /** An array's elements (the first 100), an object's instance fields. */
        @Override
        public void computeChildren(XCompositeNode node) {
            try {
                XValueChildrenList list = new XValueChildrenList();
                if (value instanceof ArrayReference a) {
                    int n = Math.min(a.length(), MAX_ELEMENTS);
                    String type = a.type().name();
                    String element = type.substring(0, type.length() - 2);
                    List<Value> values = a.getValues(0, n);
                    for (int i = 0; i < n; i++) list.add("[" + i + "]", new JdiValue(element, values.get(i)));
                    node.addChildren(list, a.length() <= n);
                    if (a.length() > n) node.tooManyChildren(a.length() - n);
                    return;
                }
                // A string has no children here; in the IDE a string can be opened to show its
                // fields.
                if (value instanceof ObjectReference o && !(value instanceof StringReference))
                    for (Field f : o.referenceType().allFields())
                        if (!f.isStatic()) list.add(f.name(), new JdiValue(f.typeName(), o.getValue(f)));
                node.addChildren(list, true);
            } catch (RuntimeException e) {
                node.setErrorMessage(String.valueOf(e.getMessage()));
            }
        }
    }
}

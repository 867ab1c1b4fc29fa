// Stand-in for the IDE's API: offers the one line breakpoint type the stand-in debugger supports (Java/Kotlin).
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public final class XDebuggerUtil {
    private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

    private static final XLineBreakpointType<XBreakpointProperties<Object>> JAVA_LINE =
            new XLineBreakpointType<>("java-line", "Java Line Breakpoints", 100) {
                /** A Java or Kotlin source line that exists and is neither blank nor a comment. */
                @Override
                public boolean canPutAt(VirtualFile file, int line, Project project) {
                    String name = file.getName();
                    if (!name.endsWith(".java") && !name.endsWith(".kt")) return false;
                    try {
                        // The line is judged by the file's saved text on disk, so unsaved editor
                        // text is not seen. The IDE's Java type checks the parsed code instead.
                        List<String> lines = Files.readAllLines(file.toNioPath());
                        if (line < 0 || line >= lines.size()) return false;
                        String t = lines.get(line).strip();
                        return !t.isEmpty() && !t.startsWith("//") && !t.startsWith("/*")
                                && !t.startsWith("*");
                    } catch (IOException e) {
                        return false;
                    }
                }

                @Override
                public XBreakpointProperties<Object> createBreakpointProperties(VirtualFile file, int line) {
                    return new XBreakpointProperties<>() {};
                }
            };

    private XDebuggerUtil() {}

    public static XDebuggerUtil getInstance() { return INSTANCE; }

    /**
     * Only this one type is offered here; the IDE lists every registered line breakpoint type.
     */
    public List<XLineBreakpointType<?>> getLineBreakpointTypes() { return List.of(JAVA_LINE); }
}

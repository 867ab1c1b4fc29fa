// Stand-in for the IDE's debugger: a debug session of the stand-in host, on the JDK's debugger interface
// (JDI, module jdk.jdi), attached over JDWP to the JVM a debug run starts. Kept small; not the project's own.
package com.intellij.xdebugger.impl;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XExecutionStack;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class JdiSession implements XDebugSession {
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)");

    /** A breakpoint's place: the source file's path and its 0-based line. */
    private record Spot(String path, int line) {}

    record Position(VirtualFile getFile, int getLine) implements XSourcePosition {}

    private final Project project;
    private final String name;
    private final RunContentDescriptor descriptor;
    private final ProcessHandler handler;
    private final XBreakpointManager breakpoints;
    private final Runnable onBreakpointsChanged = this::syncBreakpoints;
    private final Map<Spot, List<BreakpointRequest>> requests = new HashMap<>();
    private final Set<String> watchedFiles = new HashSet<>();
    private final Map<String, String> packages = new ConcurrentHashMap<>();
    private final Map<String, String> sources = new ConcurrentHashMap<>();
    private volatile VirtualMachine vm;
    private volatile ThreadReference suspended;
    private volatile boolean stopped;

    private JdiSession(Project project, String name, RunContentDescriptor descriptor, ProcessHandler handler) {
        this.project = project;
        this.name = name;
        this.descriptor = descriptor;
        this.handler = handler;
        this.breakpoints = XDebuggerManager.getInstance(project).getBreakpointManager();
    }

    /** Lists a session for a debug run and attaches to its JVM (JDWP on {@code port}) in the background. */
    public static void start(Project project, String name, RunContentDescriptor descriptor,
                             ProcessHandler handler, int port) {
        JdiSession s = new JdiSession(project, name, descriptor, handler);
        XDebuggerManager.getInstance(project).addSession(s);
        handler.addProcessListener(new ProcessListener() {
            @Override public void processTerminated(ProcessEvent event) { s.end(); }
        });
        Thread t = new Thread(() -> s.run(port), "debugger: " + name);
        t.setDaemon(true);
        t.start();
    }

    private void run(int port) {
        try {
            vm = attach(port);
            if (vm == null) return;
            breakpoints.addChangeListener(onBreakpointsChanged);
            syncBreakpoints();
            while (!stopped) {
                EventSet set = vm.eventQueue().remove();
                ThreadReference hit = null;
                for (Event e : set) {
                    if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent) return;
                    if (e instanceof ClassPrepareEvent cp) classPrepared(cp.referenceType());
                    if (e instanceof StepEvent) vm.eventRequestManager().deleteEventRequest(e.request());
                    if (e instanceof BreakpointEvent || e instanceof StepEvent) hit = ((LocatableEvent) e).thread();
                }
                synchronized (this) {
                    if (hit != null && suspended == null) suspended = hit;
                    else set.resume();
                }
            }
        } catch (VMDisconnectedException | InterruptedException ignored) {
            // the program ended
        } finally {
            end();
        }
    }

    /** Attaches to 127.0.0.1:port, retrying until the JVM listens (or the run ends). */
    private VirtualMachine attach(int port) throws InterruptedException {
        AttachingConnector connector = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().orElseThrow();
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("hostname").setValue("127.0.0.1");
        args.get("port").setValue(String.valueOf(port));
        args.get("timeout").setValue("5000");
        long deadline = System.currentTimeMillis() + 120_000;
        while (!stopped && !handler.isProcessTerminated() && System.currentTimeMillis() < deadline) {
            try {
                return connector.attach(args);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        return null;
    }

    // -- breakpoints -------------------------------------------------------

    /** Makes the JDI breakpoints match the project's enabled line breakpoints. */
    private synchronized void syncBreakpoints() {
        if (vm == null || stopped) return;
        try {
            Set<Spot> wanted = new HashSet<>();
            // Only each breakpoint's place and enabled flag are read, not its condition. So a
            // conditional breakpoint stops on every pass, where the IDE stops only when the
            // condition is true.
            for (XBreakpoint<?> b : breakpoints.getAllBreakpoints())
                if (b instanceof XLineBreakpoint<?> lb && lb.isEnabled())
                    wanted.add(new Spot(lb.getPresentableFilePath(), lb.getLine()));
            EventRequestManager erm = vm.eventRequestManager();
            requests.entrySet().removeIf(e -> {
                if (wanted.contains(e.getKey())) return false;
                erm.deleteEventRequests(e.getValue());
                return true;
            });
            for (Spot spot : wanted) {
                if (requests.containsKey(spot)) continue;
                requests.put(spot, new ArrayList<>());
                if (watchedFiles.add(spot.path())) {
                    ClassPrepareRequest r = erm.createClassPrepareRequest();
                    r.addSourceNameFilter(Path.of(spot.path()).getFileName().toString());
                    r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                    r.enable();
                }
                for (ReferenceType t : vm.allClasses()) if (holds(spot.path(), t)) place(spot, t);
            }
        } catch (VMDisconnectedException ignored) {
            // the program ended
        }
    }

    private synchronized void classPrepared(ReferenceType type) {
        for (Spot spot : requests.keySet()) if (holds(spot.path(), type)) place(spot, type);
    }

    /** Whether {@code type} was compiled from the source file at {@code path} (same package and file name). */
    private boolean holds(String path, ReferenceType type) {
        String typeName = type.name();
        int dot = typeName.lastIndexOf('.');
        if (!(dot < 0 ? "" : typeName.substring(0, dot)).equals(packageOf(path))) return false;
        try {
            return type.sourceName().equals(Path.of(path).getFileName().toString());
        } catch (AbsentInformationException e) {
            return false;
        }
    }

    private String packageOf(String path) {
        return packages.computeIfAbsent(path, p -> {
            try {
                Matcher m = PACKAGE.matcher(Files.readString(Path.of(p)));
                return m.find() ? m.group(1) : "";
            } catch (IOException e) {
                return "";
            }
        });
    }

    private void place(Spot spot, ReferenceType type) {
        List<BreakpointRequest> list = requests.get(spot);
        try {
            for (Location loc : type.locationsOfLine(spot.line() + 1)) {
                if (list.stream().anyMatch(r -> r.location().equals(loc))) continue;
                BreakpointRequest r = vm.eventRequestManager().createBreakpointRequest(loc);
                r.enable();
                list.add(r);
            }
        } catch (AbsentInformationException ignored) {
            // compiled without line numbers
        }
    }

    // -- state -------------------------------------------------------------

    @Override public String getSessionName() { return name; }

    @Override public RunContentDescriptor getRunContentDescriptor() { return descriptor; }

    @Override public boolean isStopped() { return stopped; }

    @Override public boolean isSuspended() { return !stopped && suspended != null; }

    @Override
    public XSourcePosition getCurrentPosition() {
        XStackFrame top = getCurrentStackFrame();
        return top == null ? null : top.getSourcePosition();
    }

    @Override
    public XStackFrame getCurrentStackFrame() {
        ThreadReference t = suspended;
        if (t == null || stopped) return null;
        try {
            // This is always the top frame. The IDE's session returns the frame the user has
            // selected, which may be deeper.
            return new JdiFrame(this, t, 0, t.frame(0).location());
        } catch (IncompatibleThreadStateException | IndexOutOfBoundsException | VMDisconnectedException e) {
            return null;
        }
    }

    @Override
    public XSuspendContext getSuspendContext() {
        ThreadReference t = suspended;
        if (t == null || stopped) return null;
        XExecutionStack stack = new XExecutionStack() {
            @Override
            public void computeStackFrames(int first, XStackFrameContainer container) {
                try {
                    List<StackFrame> frames = t.frames();
                    List<XStackFrame> out = new ArrayList<>();
                    for (int i = first; i < frames.size(); i++)
                        out.add(new JdiFrame(JdiSession.this, t, i, frames.get(i).location()));
                    container.addStackFrames(out, true);
                } catch (IncompatibleThreadStateException | VMDisconnectedException e) {
                    container.errorOccurred("The thread is not suspended.");
                }
            }
        };
        return new XSuspendContext() {
            @Override public XExecutionStack getActiveExecutionStack() { return stack; }
        };
    }

    /** The source file of {@code loc} under the project's folder (by package path and source name), or null. */
    XSourcePosition position(Location loc) {
        String source;
        try {
            source = loc.sourceName();
        } catch (AbsentInformationException e) {
            return null;
        }
        String typeName = loc.declaringType().name();
        int dot = typeName.lastIndexOf('.');
        String rel = (dot < 0 ? "" : typeName.substring(0, dot).replace('.', '/') + "/") + source;
        String path = sources.computeIfAbsent(rel, r -> {
            if (project.getBasePath() == null) return "";
            try (Stream<Path> found = Files.find(Path.of(project.getBasePath()), 40,
                    (p, attrs) -> attrs.isRegularFile() && p.endsWith(r))) {
                return found.findFirst().map(Path::toString).orElse("");
            } catch (IOException | RuntimeException e) {
                return "";
            }
        });
        VirtualFile file = path.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(path);
        return file == null || loc.lineNumber() < 1 ? null : new Position(file, loc.lineNumber() - 1);
    }

    // -- control -----------------------------------------------------------

    /** Suspends the program; its main thread becomes the active stack. */
    @Override
    public synchronized void pause() {
        VirtualMachine m = vm;
        if (m == null || stopped || suspended != null) return;
        m.suspend();
        // Only one thread's stack is offered; the IDE lists every thread with its own stack.
        for (ThreadReference t : m.allThreads()) if (suspended == null || t.name().equals("main")) suspended = t;
        if (suspended == null) m.resume();
    }

    @Override
    public synchronized void resume() {
        if (vm == null || suspended == null) return;
        suspended = null;
        vm.resume();
    }

    /**
     * ignoreBreakpoints is not used, so breakpoints still stop the program during the step. The
     * IDE mutes them for the step when it is true.
     */
    @Override public void stepOver(boolean ignoreBreakpoints) { step(StepRequest.STEP_OVER); }

    @Override public void stepInto() { step(StepRequest.STEP_INTO); }

    @Override public void stepOut() { step(StepRequest.STEP_OUT); }

    /** One line step of the suspended thread, skipping the JDK's and Kotlin's own classes. */
    private synchronized void step(int depth) {
        ThreadReference t = suspended;
        if (vm == null || t == null) return;
        EventRequestManager erm = vm.eventRequestManager();
        erm.deleteEventRequests(new ArrayList<>(erm.stepRequests()));
        StepRequest r = erm.createStepRequest(t, StepRequest.STEP_LINE, depth);
        // The list of skipped classes is fixed here; the IDE takes them from the user's stepping
        // filter settings.
        for (String p : List.of("java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*", "kotlin.*"))
            r.addClassExclusionFilter(p);
        r.addCountFilter(1);
        r.enable();
        suspended = null;
        vm.resume();
    }

    /** Ends the program and the session. */
    @Override
    public void stop() {
        VirtualMachine m = vm;
        try {
            if (m != null && !stopped) m.exit(1);
        } catch (RuntimeException ignored) {
            // already gone
        }
        handler.destroyProcess();
        end();
    }

    private void end() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            suspended = null;
        }
        breakpoints.removeChangeListener(onBreakpointsChanged);
        XDebuggerManager.getInstance(project).removeSession(this);
        try {
            if (vm != null) vm.dispose();
        } catch (RuntimeException ignored) {
            // already disconnected
        }
    }
}

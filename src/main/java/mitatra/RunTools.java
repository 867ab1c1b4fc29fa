/*
 * Tracks run and debug processes per project and serves run configuration queries, launches,
 * status reports and stops as JSON-ready maps. The first call of run or status for a project
 * subscribes to execution events, so each process started afterwards gets a Proc that records its
 * console lines and exit code. Procs live in one map keyed by ProcessHandler, which the listener,
 * run and status all share. run finds the process it started by comparing the running handlers
 * before and after the launch. status and stop walk the IDE's run content descriptors and look
 * each handler up in that map.
 */
package mitatra;

import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Run configurations, processes and consoles. */
public final class RunTools {

  /** One tracked process. Console text comes live from the process itself. */
  static final class Proc {
    /**
     * Display name of the run profile, as given by the execution event or the launched
     * configuration.
     */
    final String name;
    /**
     * Executor id, such as the default run or debug executor id, reported by status as "mode".
     */
    final String executor;
    /**
     * Set when the Proc is created, which is when tracking begins, not necessarily when the
     * process began.
     */
    final long started = System.currentTimeMillis();
    final List<String> console = new ArrayList<>();
    /**
     * Volatile because the termination listener writes it on the process thread while status reads
     * it on another; it stays null until the process ends.
     */
    volatile Integer exitCode;
    volatile long ended;
    /**
     * Text after the last newline, held back until its line is complete.
     */
    private final StringBuilder partial = new StringBuilder();

    Proc(String name, String executor) {
      this.name = name;
      this.executor = executor;
    }

    /**
     * Splits incoming chunks into lines and drops a trailing carriage return. For example,
     * text("a\r\nb") adds "a" to console and leaves "b" in partial until a later chunk brings its
     * newline. Once more than MAX_CONSOLE lines are held, the oldest line is removed, so at most
     * MAX_CONSOLE lines are kept.
     */
    synchronized void text(String s) {
      partial.append(s);
      int nl;
      while ((nl = partial.indexOf("\n")) >= 0) {
        String line = partial.substring(0, nl);
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        partial.delete(0, nl + 1);
        console.add(line);
        if (console.size() > MAX_CONSOLE) console.remove(0);
      }
    }

    /**
     * Returns a copy of the last max lines, counting the unfinished partial line as the newest
     * one. With console ["a","b"], partial "c" and max 2, the result is ["b","c"]; max 0 gives an
     * empty list.
     */
    synchronized List<String> tail(int max) {
      List<String> all = new ArrayList<>(console);
      if (partial.length() > 0) all.add(partial.toString());
      return new ArrayList<>(all.subList(Math.max(0, all.size() - max), all.size()));
    }
  }

  private static final int MAX_CONSOLE = 5000;
  /**
   * WeakHashMap drops a handler's entry once the handler is no longer reachable elsewhere. The
   * synchronized wrapper guards single calls, while track also locks it to make lookup and insert
   * atomic.
   */
  private final Map<ProcessHandler, Proc> procs = Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Projects already subscribed; add returns false on a repeat, so each project gets one listener.
   */
  private final Set<Project> subscribed = ConcurrentHashMap.newKeySet();

  void watch(Project project) {
    if (!subscribed.add(project)) return;
    // Connecting with the project as parent disposes the subscription together with the project.
    project.getMessageBus().connect(project).subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {
      @Override
      public void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
        track(handler, env.getRunProfile().getName(), executorId);
      }
    });
  }

  /**
   * Returns the existing Proc when the handler is already tracked. That matters because run and
   * the execution listener can both reach the same handler. Holding the map's lock across get and
   * put means only one Proc and one process listener are ever attached per handler.
   */
  private Proc track(ProcessHandler handler, String name, String executor) {
    synchronized (procs) {
      Proc existing = procs.get(handler);
      if (existing != null) return existing;
      Proc proc = new Proc(name, executor);
      procs.put(handler, proc);
      handler.addProcessListener(new ProcessListener() {
        @Override
        public void onTextAvailable(ProcessEvent event, Key outputType) {
          proc.text(event.getText());
        }

        @Override
        public void processTerminated(ProcessEvent event) {
          proc.exitCode = event.getExitCode();
          proc.ended = System.currentTimeMillis();
        }
      });
      return proc;
    }
  }

  Object configurations(Project project, Map<String, Object> a) throws Exception {
    RunManager runManager = RunManager.getInstance(project);
    // The action defaults to "list", so only an explicit "select" changes anything.
    if ("select".equalsIgnoreCase(Json.str(a, "action", "list"))) {
      RunnerAndConfigurationSettings settings = find(project, Json.str(a, "name"));
      // The selection is changed on the event dispatch thread; find has already thrown if the name
      // matched nothing.
      Ide.edtRun(() -> runManager.setSelectedConfiguration(settings));
      return Json.obj("selected", settings.getName());
    }
    RunnerAndConfigurationSettings selected = runManager.getSelectedConfiguration();
    List<Object> out = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : runManager.getAllSettings()) {
      out.add(Json.obj("name", settings.getName(), "type", settings.getType().getDisplayName(),
          "selected", settings == selected, "temporary", settings.isTemporary()));
    }
    // Each configuration's "selected" flag is an identity comparison with the current selection.
    return Json.obj("selected", selected == null ? null : selected.getName(), "configurations", out);
  }

  /**
   * Looks a configuration up by name, case-insensitively (exact match first, else a partial one),
   * or returns the selected one when no name is given.
   */
  private static RunnerAndConfigurationSettings find(Project project, String name) {
    RunManager runManager = RunManager.getInstance(project);
    if (name == null || name.isBlank()) {
      RunnerAndConfigurationSettings selected = runManager.getSelectedConfiguration();
      if (selected != null) return selected;
      throw new IllegalStateException("No run configuration is selected; pass 'name' (see run_configurations).");
    }
    // Keeps the last configuration whose name contains the query, so the last of several partial
    // matches wins, but only when no exact match turns up.
    RunnerAndConfigurationSettings fuzzy = null;
    for (RunnerAndConfigurationSettings settings : runManager.getAllSettings()) {
      if (settings.getName().equalsIgnoreCase(name)) return settings;
      if (settings.getName().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) fuzzy = settings;
    }
    if (fuzzy != null) return fuzzy;
    List<String> known = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : runManager.getAllSettings()) known.add(settings.getName());
    throw new IllegalArgumentException("No run configuration '" + name + "'. Available: " + String.join(", ", known));
  }

  Object run(Project project, Map<String, Object> a) throws Exception {
    // The deadline is created first, so the lookup, device check and launch all count against the
    // timeout.
    Waits.Deadline deadline = new Waits.Deadline(Waits.seconds(a.get("timeout_seconds"), Waits.MAX_WAIT_SECONDS));
    // Subscribing before the launch lets the listener see the new process's earliest output.
    watch(project);
    RunnerAndConfigurationSettings settings = find(project, Json.str(a, "name"));

    // Android configurations need a connected adb device; fail early instead of after a build.
    if (settings.getType().getId().toLowerCase(Locale.ROOT).contains("android")) {
      // Only configuration types whose id contains "android" reach this check; a device counts as
      // ready only when its state is exactly "device".
      Map<String, Object> devices = Json.map(new DeviceTools().devices(project));
      boolean ready = false;
      for (Object dev : Json.list(devices.get("devices")))
        if ("device".equals(Json.str(Json.map(dev), "state"))) ready = true;
      if (!ready)
        throw new IllegalStateException("No Android device is connected (adb devices: "
            + Json.write(devices.get("devices")) + "). Plug in the Quest (developer mode on) and accept "
            + "'Allow USB debugging' in the headset, then run again.");
    }

    boolean debug = "debug".equalsIgnoreCase(Json.str(a, "mode", "run"));
    Executor executor = debug ? DefaultDebugExecutor.getDebugExecutorInstance()
        : DefaultRunExecutor.getRunExecutorInstance();
    // Identity set of the handlers that were already running, so only a handler that appears after
    // the launch counts as the new one.
    Set<ProcessHandler> before = Collections.newSetFromMap(new IdentityHashMap<>());
    Collections.addAll(before, ExecutionManager.getInstance(project).getRunningProcesses());

    // Runs on the event dispatch thread; executeConfiguration returns without waiting for the
    // process, hence the polling below.
    Ide.edtRun(() -> ProgramRunnerUtil.executeConfiguration(settings, executor));

    // The first process that was not running before the launch is the one just started.
    while (!deadline.expired()) {
      // Polls every 250 ms. On the first pass that sees an unknown handler, it tracks it under the
      // configuration's name and returns; the console tail is often empty this early.
      for (ProcessHandler handler : ExecutionManager.getInstance(project).getRunningProcesses()) {
        if (before.contains(handler)) continue;
        Proc proc = track(handler, settings.getName(), executor.getId());
        return Json.obj("started", true, "configuration", settings.getName(), "mode", debug ? "debug" : "run",
            "note", debug ? "Debugging. Use debug_wait (until=suspended) to stop at a breakpoint."
                : "Running. See run_status / logcat.",
            "console_tail", proc.tail(10));
      }
      Thread.sleep(250);
    }
    // Reached only when the deadline passes before any new handler appears; the launch itself is
    // not cancelled.
    return Json.obj("started", false, "configuration", settings.getName(),
        "note", Waits.stillRunning(deadline.seconds(),
            "no process has started yet; the launch carries on in Android Studio. "
            + "Android configurations build first (call build_wait to keep waiting for that build, "
            + "then run_status) and may wait for a device to be chosen in the IDE - check devices "
            + "and the IDE window. Don't call run again while it is starting."));
  }

  Object status(Project project, Map<String, Object> a) {
    watch(project);
    // console_lines defaults to 40 and is kept within 0 to 2000; a request for 5000 gives 2000.
    int tail = Ide.clamp(Json.num(a, "console_lines", 40), 0, 2000);
    List<Object> out = new ArrayList<>();
    // Descriptors without a process handler still get a row, holding only the name.
    for (RunContentDescriptor descriptor : RunContentManager.getInstance(project).getAllDescriptors()) {
      ProcessHandler handler = descriptor.getProcessHandler();
      Map<String, Object> row = Json.obj("name", descriptor.getDisplayName());
      if (handler != null) {
        Proc proc = procs.get(handler);
        // A handler counts as running only after start has been notified and before it terminates.
        row.put("running", handler.isStartNotified() && !handler.isProcessTerminated());
        row.put("terminated", handler.isProcessTerminated());
        if (proc != null) {
          row.put("mode", proc.executor);
          row.put("started", Ide.iso(proc.started));
          row.put("exit_code", proc.exitCode);
          row.put("console_tail", proc.tail(tail));
        } else {
          // Handlers with no Proc started before this project was watched, so there is no captured
          // console for them.
          row.put("console_tail", "(started before MitaTra watched this project)");
        }
      }
      out.add(row);
    }
    return Json.obj("processes", out);
  }

  Object stop(Project project, Map<String, Object> a) throws Exception {
    // With no name, every live process is stopped; otherwise the name is matched
    // case-insensitively as a substring of the display name.
    String wanted = Json.str(a, "name");
    List<String> stopped = new ArrayList<>();
    for (RunContentDescriptor descriptor : RunContentManager.getInstance(project).getAllDescriptors()) {
      ProcessHandler handler = descriptor.getProcessHandler();
      // Descriptors without a handler and already terminated processes are skipped and left out of
      // the result.
      if (handler == null || handler.isProcessTerminated()) continue;
      if (wanted != null && !descriptor.getDisplayName().toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT)))
        continue;
      // A debug session is stopped through the debugger; anything else is destroyed directly.
      XDebugSession session = null;
      // A session belongs to this descriptor when it holds the very same descriptor object; if
      // several match, the last one is used.
      for (XDebugSession candidate : XDebuggerManager.getInstance(project).getDebugSessions()) {
        if (candidate.getRunContentDescriptor() == descriptor) session = candidate;
      }
      // Copied into a final local so the lambda can capture it.
      final XDebugSession target = session;
      Ide.edtRun(() -> { if (target != null) target.stop(); else handler.destroyProcess(); });
      stopped.add(descriptor.getDisplayName());
    }
    return Json.obj("stopped", stopped);
  }
}

/*
 * Builds the tool descriptors that a tools/list request returns, plus the server name and the
 * instruction text for clients. Small helpers build the JSON-schema pieces: prop for one property,
 * choice for an enum, strings for a string array, and tool to wrap properties into a named entry
 * with an inputSchema. list() builds each tool in a fixed order. A second pass then adds the
 * shared project and lease properties by checking each tool name against LEASE_FREE and
 * NO_PROJECT, and the licensing tools are appended afterwards. launchTool() builds the
 * launch_studio descriptor on its own and is not part of list().
 */
package mitatra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MCP tool catalog: the schemas published by tools/list.
 */
public final class ToolCatalog {

    /**
     * The private constructor allows no instances; every member is static and is reached through
     * the class.
     */
    private ToolCatalog() {}

    /** Name of this MCP server. */
    public static final String SERVER_NAME = "android-studio";

    /** Tools that take no project lease. */
    public static final Set<String> LEASE_FREE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "studio_info", "instances", "claim_project", "release_project",
            "open_project", "server_log", "launch_studio")));

    /** Tools that work without an identified project. */
    public static final Set<String> NO_PROJECT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "studio_info", "instances", "open_project", "server_log", "launch_studio",
            "devices", "adb", "logcat", "read_log", "actions")));

    /**
     * The guidance is one concatenated string. Its 50 s cap and tool names (build_wait,
     * debug_wait, adb job=<n>) repeat the timeout_seconds defaults and descriptions below, so a
     * change to a limit or a tool name must be made in both places to keep them consistent.
     */
    public static final String INSTRUCTIONS =
            "Drives Android Studio through the MitaTra plugin: Gradle sync and builds (follow the log "
            + "while they run), build errors, run configurations, the debugger (Java/Kotlin and native "
            + "LLDB), devices via adb and logcat, open files and unsaved editors. Start with studio_info. "
            + "Several AI sessions may share these tools: call claim_project (project=<name>, owner=<your "
            + "task>) first and pass project and the returned lease on every call; a project claimed by "
            + "another session answers 'In use'. Release it with release_project when done. No call waits "
            + "longer than 50 s (timeout_seconds is capped at 50): long work (build, sync, run, debug_wait, "
            + "open_project, launch_studio, adb) then answers 'Still running after 50 s' while the IDE or "
            + "process keeps going - call build_wait / debug_wait / adb job=<n> again. If Android Studio is "
            + "not running, launch_studio starts it. Anything without a dedicated tool: actions (any IDE "
            + "action by id) and adb (any adb command). Licensed from vendor.example: 30 days' free trial, "
            + "then a key (license_status shows the state and the link to buy, license_install installs a key).";

    // ---- schema DSL ----

    static Map<String, Object> prop(String type, String description) {
        // Every property schema starts here as a two-key map with the JSON type name ("string",
        // "integer", "boolean") and the text shown to clients; the other helpers add keys to the
        // result.
        return Json.obj("type", type, "description", description);
    }

    /**
     * A null def leaves out the "default" key entirely rather than publishing a null default. For
     * example, from_line in get_build_log gets no default, while max_lines gets 200.
     */
    static Map<String, Object> prop(String type, String description, Object def) {
        Map<String, Object> m = prop(type, description);
        if (def != null) {
            m.put("default", def);
        }
        return m;
    }

    /**
     * Builds a string property limited to the given values. The default goes through prop, so
     * choice(..., null, ...) gives an enum with no default, as debug_control's action does.
     */
    static Map<String, Object> choice(String description, Object def, String... values) {
        Map<String, Object> m = prop("string", description, def);
        // The cast passes the varargs String array as the item list itself, so choice("x", "list",
        // "list", "call") yields an enum of two separate strings.
        m.put("enum", Json.arr((Object[]) values));
        return m;
    }

    /**
     * Describes an array whose items are strings. It takes no default argument, so build's tasks
     * publishes none and states its assumed value only in the description text.
     */
    static Map<String, Object> strings(String description) {
        return Json.obj("type", "array", "items", Json.obj("type", "string"), "description", description);
    }

    /**
     * Wraps the properties into an object-typed inputSchema under the tool's name and description.
     * The trailing names list the properties a caller must send.
     */
    static Map<String, Object> tool(String name, String description,
                                    Map<String, Object> properties, String... required) {
        Map<String, Object> schema = Json.obj("type", "object", "properties", properties);
        // With no required names the "required" key is left out, not published as an empty array.
        // Most tools here pass none.
        if (required.length > 0) {
            schema.put("required", Json.arr((Object[]) required));
        }
        return Json.obj("name", name, "description", description, "inputSchema", schema);
    }

    // ---- catalog ----

    /** tools/list body. */
    public static List<Object> list() {
        // Tools are added in the order clients will see them listed. The project/lease pass below
        // reads this list, so every tool meant to receive those properties must be added before
        // that loop.
        List<Object> tools = new ArrayList<>();

        // The tool has no properties of its own. The pass below still gives it project, through
        // the explicit studio_info check, but no lease, because its name is in both sets.
        tools.add(tool("studio_info",
            "Which Android Studio this is (version, port, process) and its open projects with their claim "
                + "status, plus running builds/syncs, run sessions and debugger state. Call this first.",
            Json.obj()));

        // The timeout default of 57 is above the 50 used elsewhere. Its own text says the remote
        // instance's waits stop at 50, so this leaves time for the forwarded answer to arrive. The
        // name is in both sets, so it gets neither project nor lease.
        tools.add(tool("instances",
            "Other Android Studio processes running MitaTra (ports 8790-8799) with their open "
                + "projects. action=list finds them; action=call runs any tool in another one. Calls that "
                + "pass 'project' are routed automatically, so this is mostly for discovery.",
            Json.obj(
                "action", choice("list = every running instance; call = run 'tool' in 'instance'", "list",
                    "list", "call"),
                "instance", prop("string", "call: port, process id or part of a project name"),
                "tool", prop("string", "call: tool name"),
                "arguments", Json.obj("type", "object", "description", "call: the tool's arguments"),
                "timeout_seconds", prop("integer",
                    "call: how long to wait for the other instance to answer (max 57; its own waits stop at 50)", 57))));

        // owner is the only required argument. The name is in LEASE_FREE but not in NO_PROJECT, so
        // the pass adds project; lease is added through its explicit name check, which is how a
        // holder refreshes the lease.
        tools.add(tool("claim_project",
            "Claim a project for this AI session before using it: returns a lease to pass as 'lease' on every "
                + "later call. Only one session can hold a project; others get an 'in use' error naming the "
                + "holder. Claiming again with your lease refreshes it. The lease ends with release_project or "
                + "after 30 minutes without calls.",
            Json.obj("owner", prop("string",
                "Who is claiming, shown to other sessions, e.g. 'QuestEngine renderer work'")),
            "owner"));

        // force defaults to false. Like claim_project, this tool gets project from the set test
        // and lease from the explicit name check.
        tools.add(tool("release_project",
            "Release your lease so another session can claim the project. force=true releases someone else's "
                + "lease: only when the user asks.",
            Json.obj("force", prop("boolean", "Release even without the lease (only on the user's request)", false))));

        // path is required. open_project is in both sets, so it receives neither project nor
        // lease, matching its text that the project is claimed after it opens.
        tools.add(tool("open_project",
            "Open a project folder (the one with settings.gradle(.kts)) in Android Studio, in a new window. "
                + "Waits until it is open; then claim it. Already-open projects are just focused. Still "
                + "opening after the wait: call it again with the same path to keep waiting (it does not "
                + "open the folder twice).",
            Json.obj(
                "path", prop("string", "Absolute path of the project folder"),
                "timeout_seconds", prop("integer", "How long to wait for it to open (5-50)", 50)),
            "path"));

        // Declared with no properties. The name is in neither set, so the pass adds both project
        // and lease.
        tools.add(tool("close_project",
            "Close the project's window (unsaved documents are saved first). Releases its lease.",
            Json.obj()));

        // Gets project and lease from the pass. The default of 50 matches the cap stated in its
        // text and in INSTRUCTIONS.
        tools.add(tool("sync",
            "Gradle sync (Sync Project with Gradle Files) and wait for it. Returns success, errors and the "
                + "end of the sync log; on timeout it answers 'Still running' and keeps syncing: follow with "
                + "build_wait / get_build_log (task='sync').",
            Json.obj("timeout_seconds", prop("integer", "How long to wait (max 50)", 50))));

        // save_all and wait default to true, timeout to 50. tasks and arguments have no default
        // key, so an omitted tasks value is filled in only by whatever handles the call, as its
        // description says.
        tools.add(tool("build",
            "Run Gradle tasks through Android Studio (shown in its Build window), e.g. ['assembleDebug'], "
                + "[':app:installDebug'], ['clean','assembleRelease']. Waits up to timeout_seconds and "
                + "returns success, parsed errors (Kotlin, Java, C/C++, CMake, Gradle) and the end of the "
                + "log; otherwise 'Still running' (the build carries on in the IDE) - then call build_wait.",
            Json.obj(
                "tasks", strings("Gradle task names; default ['assembleDebug']"),
                "arguments", prop("string", "Extra Gradle command-line arguments, e.g. '--stacktrace -Pfoo=bar'"),
                "save_all", prop("boolean", "Save all open documents first", true),
                "wait", prop("boolean", "Wait for the result", true),
                "timeout_seconds", prop("integer", "How long to wait (max 50)", 50))));

        // Only timeout_seconds is declared. It waits on this project's task, so it takes project
        // and lease like the other build tools.
        tools.add(tool("build_wait",
            "Wait for the running build or sync of this project to finish and return its result like build. "
                + "Returns at once if nothing runs. After 50 s at most it answers 'Still running' "
                + "and the task keeps going: call build_wait again.",
            Json.obj("timeout_seconds", prop("integer",
                "Give up after this long (max 50); the task keeps running", 50))));

        // The name is in neither set, so it publishes only the project and lease added by the
        // pass.
        tools.add(tool("build_status",
            "State of this project's Gradle tasks: what is running, how long, and the last results.",
            Json.obj()));

        // Also declared empty, and it receives project and lease from the loop.
        tools.add(tool("build_cancel",
            "Cancel the running Gradle build/sync of this project.",
            Json.obj()));

        // task is an enum with the default "last". from_line has no default on purpose: per the
        // text, leaving it out means reading the last max_lines lines (200 by default).
        tools.add(tool("get_build_log",
            "The Gradle output of the running or last task (build, sync, or any Gradle task the IDE ran). "
                + "Poll a running build with from_line = next_line from the previous call.",
            Json.obj(
                "task", choice("Which task: last (any), build, sync", "last", "last", "build", "sync"),
                "from_line", prop("integer", "First line (0-based); omit for the last max_lines"),
                "max_lines", prop("integer", "Maximum lines", 200),
                "filter", prop("string", "Only lines matching this regular expression (case-insensitive)"),
                "errors_only", prop("boolean", "Only lines that look like errors", false))));

        // Both arguments have defaults (true and 200), and nothing is required.
        tools.add(tool("get_errors",
            "Errors and warnings from the last build/sync of this project with file, line and column, "
                + "plus Gradle's 'What went wrong' text.",
            Json.obj(
                "include_warnings", prop("boolean", "Include warnings", true),
                "max", prop("integer", "Maximum items", 200))));

        // The action enum defaults to "list". name matters only for select, but the schema does
        // not require it.
        tools.add(tool("run_configurations",
            "List the project's run configurations (marking the selected one), or select one.",
            Json.obj(
                "action", choice("list or select", "list", "list", "select"),
                "name", prop("string", "select: run configuration name"))));

        // mode is a choice defaulting to "run". The name and timeout have no required flag, so an
        // empty call starts the selected configuration.
        tools.add(tool("run",
            "Start a run configuration (default: the selected one) in run or debug mode, like the Run/Debug "
                + "buttons. Android configurations deploy to the device chosen in the toolbar "
                + "(see devices). Returns once it has started; follow with debug_wait, logcat or run_status.",
            Json.obj(
                "name", prop("string", "Run configuration name; omit for the selected one"),
                "mode", choice("run or debug", "run", "run", "debug"),
                "timeout_seconds", prop("integer",
                    "How long to wait for the process to start (max 50; the launch carries on after)", 50))));

        // console_lines defaults to 40 per process.
        tools.add(tool("run_status",
            "Running processes started from the IDE (run and debug sessions) with their state and the end of "
                + "their console output.",
            Json.obj("console_lines", prop("integer", "Console lines per process", 40))));

        // name has no default. Leaving it out means stop all, according to the text.
        tools.add(tool("stop",
            "Stop a running process/session (by run configuration name) or all of them.",
            Json.obj("name", prop("string", "Run configuration / session name; omit to stop all"))));

        // max_frames defaults to 30.
        tools.add(tool("debug_state",
            "Debugger state: sessions, which is suspended, current position (file:line), and the call stack "
                + "of the active thread.",
            Json.obj("max_frames", prop("integer", "Maximum stack frames", 30))));

        // action is the only required argument, and its enum has no default (null def), so a
        // caller must always pick one of the six values.
        tools.add(tool("debug_control",
            "Control the active debug session: pause, resume, step_over, step_into, step_out, stop. Steps "
                + "return the new position.",
            Json.obj(
                "action", choice("What to do", null,
                    "pause", "resume", "step_over", "step_into", "step_out", "stop"),
                "session", prop("string", "Session name; omit for the current one")),
            "action"));

        // until defaults to "suspended". The timeout is limited to 50, after which the text tells
        // the caller to call again.
        tools.add(tool("debug_wait",
            "Wait (the IDE stays responsive) until the debugger is suspended (breakpoint/step), running, or "
                + "stopped. Use after run mode=debug, debug_control resume, or setting a breakpoint, instead of sleeping.",
            Json.obj(
                "until", choice("State to wait for", "suspended", "suspended", "running", "stopped"),
                "timeout_seconds", prop("integer",
                    "Give up after this long (max 50); then call debug_wait again", 50))));

        // depth defaults to 1 out of the stated 0-3 range. frame has no default, meaning the
        // current frame.
        tools.add(tool("get_locals",
            "Variables of the current (or selected) stack frame with values; expand children 0-3 levels.",
            Json.obj(
                "depth", prop("integer", "Child levels to expand (0-3)", 1),
                "frame", prop("integer", "Stack frame index (0 = top); omit for the current frame"),
                "max_children", prop("integer", "Maximum children per node", 50))));

        // expression is required. depth here states a narrower range (0-2) than get_locals, with
        // the same default of 1.
        tools.add(tool("evaluate",
            "Evaluate an expression in the current frame while suspended (Java/Kotlin or LLDB syntax "
                + "depending on the debugger).",
            Json.obj(
                "expression", prop("string", "Expression"),
                "depth", prop("integer", "Child levels of the result to expand (0-2)", 1)),
            "expression"));

        // The action enum defaults to "list", and no property is required. Which arguments
        // add/remove need is stated only in the property descriptions.
        tools.add(tool("breakpoints",
            "List, add or remove line breakpoints (also native C/C++ ones). add accepts a condition.",
            Json.obj(
                "action", choice("list, add, remove or remove_all", "list",
                    "list", "add", "remove", "remove_all"),
                "file", prop("string", "add/remove: absolute file path (or a path relative to the project)"),
                "line", prop("integer", "add/remove: 1-based line"),
                "condition", prop("string", "add: optional condition expression"),
                "enabled", prop("boolean", "add: enabled", true))));

        // devices is in NO_PROJECT but not LEASE_FREE, so it gets neither property: the lease test
        // needs the name to be outside both sets.
        tools.add(tool("devices",
            "Android devices and emulators adb can see (serial, state, model, product). Uses the project's "
                + "or the default Android SDK.",
            Json.obj()));

        // level is an enum ordered from V to F with default V, the lowest level. In NO_PROJECT, so
        // the pass adds neither project nor lease.
        tools.add(tool("logcat",
            "Recent logcat lines from a device (default: the only connected one). Filter by package (its "
                + "running process), tag, minimum level, or a regular expression. clear=true empties the log "
                + "first (then returns nothing).",
            Json.obj(
                "serial", prop("string", "Device serial (see devices)"),
                "package", prop("string", "Only lines from this app's running process, e.g. com.example.game"),
                "tag", prop("string", "Only this tag"),
                "level", choice("Minimum level", "V", "V", "D", "I", "W", "E", "F"),
                "filter", prop("string", "Only lines matching this regular expression (case-insensitive)"),
                "lines", prop("integer", "How many recent lines to read before filtering", 500),
                "max_lines", prop("integer", "Maximum lines returned", 200),
                "clear", prop("boolean", "Clear the device log buffer", false))));

        // args is a string array with no default. job and cancel work together, and cancel
        // defaults to false. The name is in NO_PROJECT, so it has no project or lease property.
        tools.add(tool("adb",
            "Run any adb command, e.g. ['shell','am','start','-n','com.x/.Main'], ['install','-r','app.apk'], "
                + "['shell','dumpsys','gfxinfo','com.x']. Returns exit code, stdout and stderr. Waits at most "
                + "50 s: a longer command (big install, long shell) keeps running as a background job "
                + "and the answer says 'Still running' with its job number; call adb with job=<n> to keep "
                + "waiting and get the output, or job=<n> cancel=true to stop it. A job nobody collects is "
                + "stopped after 10 minutes.",
            Json.obj(
                "args", strings("adb arguments (without -s); not needed with job"),
                "serial", prop("string", "Device serial; omit when only one device is connected"),
                "job", prop("integer",
                    "Job number from an earlier 'Still running' answer: wait for it and return its output"),
                "cancel", prop("boolean", "With job: stop that command and return what it wrote", false),
                "timeout_seconds", prop("integer", "How long to wait (max 50)", 50))));

        // action defaults to "list". discard defaults to false and, per its text, matters only for
        // reload.
        tools.add(tool("documents",
            "Open editor tabs with unsaved changes flagged; or save / reload one document.",
            Json.obj(
                "action", choice("list, save or reload", "list", "list", "save", "reload"),
                "path", prop("string", "save/reload: absolute file path"),
                "discard", prop("boolean", "reload: drop unsaved edits", false))));

        // Declared empty; the pass gives it project and lease.
        tools.add(tool("save_all",
            "Save all modified documents.",
            Json.obj()));

        // path is required. line and column are optional and 1-based, with no defaults.
        tools.add(tool("open_file",
            "Open a file in the editor (optionally at a line/column) and refresh it from disk. Use after "
                + "editing files on disk.",
            Json.obj(
                "path", prop("string", "Absolute path or project-relative path"),
                "line", prop("integer", "1-based line"),
                "column", prop("integer", "1-based column")),
            "path"));

        // path is optional. Leaving it out covers the whole project, per the text.
        tools.add(tool("refresh_files",
            "Make the IDE reload files changed on disk (after editing them outside the IDE), optionally "
                + "only under one path.",
            Json.obj("path", prop("string", "File or folder; omit for the whole project"))));

        // The action enum defaults to "search", and max to 50. actions is in NO_PROJECT, so it is
        // listed without project or lease.
        tools.add(tool("actions",
            "Any Android Studio action by id - the escape hatch for anything without a tool. action=search "
                + "finds ids by name/text, action=run performs one in the project's window (e.g. "
                + "'Android.SyncProject', 'MakeGradleProject', 'ReformatCode').",
            Json.obj(
                "action", choice("search or run", "search", "search", "run"),
                "query", prop("string", "search: words in the id or display name"),
                "id", prop("string", "run: action id"),
                "max", prop("integer", "search: maximum results", 50))));

        // lines defaults to 200. The name is in NO_PROJECT, so this tool gets neither shared
        // property.
        tools.add(tool("read_log",
            "Tail Android Studio's own idea.log (plugin errors, sync problems), optionally filtered.",
            Json.obj(
                "lines", prop("integer", "Lines from the end", 200),
                "filter", prop("string", "Only lines matching this regular expression (case-insensitive)"))));

        // server_log is in both sets and stays with only its lines argument (default 100).
        tools.add(tool("server_log",
            "MitaTra's own recent activity (calls, leases, errors).",
            Json.obj("lines", prop("integer", "Lines", 100))));

        // Add the shared project and lease arguments to the tools above (not to the licensing tools).
        for (Object t : tools) {
            // Each entry is read back as a map to reach its inputSchema and then the properties
            // map, where the shared arguments are put.
            Map<String, Object> tool = Json.map(t);
            String name = (String) tool.get("name");
            Map<String, Object> schema = Json.map(tool.get("inputSchema"));
            Map<String, Object> props = Json.map(schema.get("properties"));

            // project: which project (and which Android Studio) the call is for; studio_info takes it too.
            if (!NO_PROJECT.contains(name) || name.equals("studio_info")) {
                // For example, build gets this property (not in NO_PROJECT), devices does not, and
                // studio_info gets it through the explicit name check even though it is in
                // NO_PROJECT.
                props.put("project", prop("string", "Which project: part of its name or path (e.g. "
                        + "'QuestEngine'), or an MitaTra port. Routed to the Android Studio that has it "
                        + "open. Required when several projects are open."));
            }
            // claim_project (to refresh) and release_project also accept the lease.
            if ((!LEASE_FREE.contains(name) && !NO_PROJECT.contains(name))
                    || name.equals("claim_project") || name.equals("release_project")) {
                // Worked through the test: build is in neither set, so it gets a lease.
                // studio_info and open_project are in both sets and get none. logcat is only in
                // NO_PROJECT and gets none. claim_project and release_project are in LEASE_FREE,
                // so they get the lease only through the explicit name checks.
                props.put("lease", prop("string", "Your lease from claim_project. Required for every "
                        + "project tool except studio_info, claim_project and release_project."));
            }
        }

        // Appended after the loop, so the licensing tools never receive project or lease
        // properties.
        tools.addAll(Licensing.tools());

        // The returned list holds the project tools in insertion order, followed by the licensing
        // tools.
        return tools;
    }

    /** Schema of the launch_studio tool. */
    public static Map<String, Object> launchTool() {
        // launch_studio is built outside list(), so it does not pass through the project/lease
        // loop. Its name is in both sets anyway, and it has only its own two optional properties,
        // with the timeout defaulting to 50.
        return tool("launch_studio",
            "Start Android Studio (optionally on a project folder) when it is not running, and wait until "
                + "MitaTra answers. After 50 s at most it answers 'Still running' while Android Studio "
                + "keeps starting: check with studio_info.",
            Json.obj(
                "project_path", prop("string", "Project folder to open"),
                "timeout_seconds", prop("integer", "How long to wait for it to come up (5-50)", 50)));
    }
}

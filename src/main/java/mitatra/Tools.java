/*
 * Runs tool calls by name for projects open in this Android Studio, and forwards calls for
 * projects open elsewhere to another instance found by probing a range of local ports.
 * routeAndCall strips 'project' and 'lease' from the arguments, resolves the target with
 * findLocal, and sends each call either to callGlobal, to claim/release, or through a lease check
 * to callProject. Leases live in one map keyed by the normalized project base path and expire
 * lazily after 30 idle minutes. Until attach is called, port() is 0 and token() is null, and both
 * are used in routing and in forwarded calls.
 */
package mitatra;

import static mitatra.Json.bool;
import static mitatra.Json.str;
import static mitatra.ToolCatalog.LEASE_FREE;
import static mitatra.ToolCatalog.NO_PROJECT;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the per-process lease table and the handler objects that the dispatch switches delegate
 * to.
 */
public final class Tools {
  /**
   * Idle time is measured from lastUsed, not from claimed, so every accepted lease-checked call
   * pushes expiry forward by another 30 minutes.
   */
  private static final Duration LEASE_IDLE = Duration.ofMinutes(30);

  /**
   * token is the secret a caller must echo back; claimed and lastUsed are epoch milliseconds.
   * lastUsed is volatile because checkLease writes it without holding the Tools lock while other
   * calls may read it.
   */
  private static final class Lease {
    String token, owner, projectPath;
    long claimed;
    volatile long lastUsed;
  }

  /**
   * Keyed by norm(basePath). It is a concurrent map because activeLease and checkLease read and
   * modify it without synchronization, while claim and release are synchronized.
   */
  private final Map<String, Lease> leases = new ConcurrentHashMap<>();
  private McpServer server;

  final GradleTools gradle = new GradleTools();
  final RunTools run = new RunTools();
  final DebugTools debug = new DebugTools();
  final DeviceTools devices = new DeviceTools();
  final EditorTools editor = new EditorTools();

  void attach(McpServer server) { this.server = server; }
  int port() { return server == null ? 0 : server.port(); }
  String token() { return server == null ? null : server.token(); }

  // Routes by the 'project' argument: projects open here are handled locally, the rest
  // are forwarded to the Android Studio instance that has the project open. 'lease' is
  // passed through unchanged.
  public Object routeAndCall(String name, Map<String, Object> args) throws Exception {
    if (name == null) throw new IllegalArgumentException("tool name missing");
    // The caller's map is mutated here so that handlers never see 'project' or 'lease'; forward
    // puts both back into its own copy.
    String projectRef = str(args, "project");
    args.remove("project");
    String lease = str(args, "lease");
    args.remove("lease");

    // Tools that need no project accept an optional one. If the ref is not open here, only
    // studio_info is forwarded; any other global tool runs locally with a null project.
    if (NO_PROJECT.contains(name)) {
      Project globalProject = null;
      if (projectRef != null) {
        globalProject = findLocal(projectRef);
        if (globalProject == null && name.equals("studio_info")) {
          return forward(projectRef, name, args, lease);
        }
      } else {
        List<Project> open = Ide.openProjects();
        // With zero or several open projects and no ref, the global tool gets null rather than an
        // error.
        if (open.size() == 1) globalProject = open.get(0);
      }
      return callGlobal(name, globalProject, args);
    }

    Project project;
    // Without a ref, the target is implied only when exactly one project is open; zero or several
    // open projects throw with a hint.
    if (projectRef == null) {
      List<Project> open = Ide.openProjects();
      if (open.size() == 1) project = open.get(0);
      else if (open.isEmpty())
        throw new IllegalStateException(
            "No project is open in this Android Studio. Open one with open_project, or"
                + " pass 'project' to reach another instance (see instances).");
      else
        throw new IllegalArgumentException(
            "Several projects are open; pass 'project': " + projectNames(open) + ".");
    } else {
      project = findLocal(projectRef);
      if (project == null) return forward(projectRef, name, args, lease);
    }

    // claim_project and release_project are dispatched before any lease check, because they
    // compare the token themselves.
    switch (name) {
      case "claim_project":
        return claim(project, args, lease);
      case "release_project":
        return release(project, args, lease);
      default:
        // run.watch runs only after the lease check passes, so a rejected call never starts
        // watching the project.
        if (!LEASE_FREE.contains(name)) checkLease(project, lease);
        run.watch(project);
        return callProject(name, project, args);
    }
  }

  private static String projectNames(List<Project> projects) {
    List<String> out = new ArrayList<>();
    for (Project p : projects) out.add(p.getName() + " (" + p.getBasePath() + ")");
    return String.join("; ", out);
  }

  // Resolves a project open in this Android Studio by port, exact name or path, or a
  // unique name/path fragment; null if none matches.
  Project findLocal(String ref) {
    List<Project> projects = Ide.openProjects();
    String trimmed = ref.trim();
    // A 2 to 5 digit ref is read as a port. Another port returns null, so routeAndCall forwards;
    // this port with several open projects throws because the port alone does not pick one.
    if (trimmed.matches("\\d{2,5}")) {
      if (Integer.parseInt(trimmed) != port()) return null;
      if (projects.size() == 1) return projects.get(0);
      throw new IllegalArgumentException(
          "Port " + trimmed + " is this Android Studio, which has " + projects.size() + " projects"
              + " open; name one: " + projectNames(projects) + ".");
    }
    // Exact matches are tried before fragments, so with projects "app" and "app-lib", the ref
    // "app" returns "app" instead of failing as ambiguous in the fragment pass.
    String needle = norm(trimmed);
    for (Project p : projects) {
      if (p.getName().equalsIgnoreCase(trimmed) || norm(p.getBasePath()).equals(needle)) return p;
    }
    List<Project> byPath = new ArrayList<>();
    for (Project p : projects) {
      // The needle is already lowercased and slash-normalized, so it is compared against the
      // lowercased name and the normalized base path.
      if (norm(p.getBasePath()).contains(needle) || p.getName().toLowerCase(Locale.ROOT).contains(needle))
        byPath.add(p);
    }
    // Any fragment that hits two or more projects throws rather than picking one; no hit returns
    // null, which makes routeAndCall forward the call.
    if (byPath.size() > 1)
      throw new IllegalArgumentException(
          "'" + ref + "' matches several projects: " + projectNames(byPath) + ". Be more specific.");
    return byPath.isEmpty() ? null : byPath.get(0);
  }

  // Slashes flipped, lowercased, trailing slashes stripped: identical paths always
  // compare equal and fragment matching works across mixed separators (Windows).
  static String norm(String path) {
    if (path == null) return "";
    // Example: "C:\Work\App\\" becomes "c:/work/app". A null path becomes the empty string, so it
    // can equal only an empty needle.
    return path.replace('\\', '/').toLowerCase(Locale.ROOT).replaceAll("/+$", "");
  }

  // ---- cross-instance routing ----

  private Object forward(String projectRef, String name, Map<String, Object> args, String lease) throws Exception {
    // Probes every other instance and looks for an open project whose path or name contains the
    // normalized ref. It keeps all replies so that the error for no match can list what each
    // instance has open.
    List<Map<String, Object>> instances = new ArrayList<>();
    Map<String, Object> match = null;
    String matchPath = null;
    String ref = norm(projectRef);
    for (Map<String, Object> info : findOtherInstances()) {
      instances.add(info);
      List<Object> projectsList = Json.list(info.get("projects"));
      if (projectsList == null) continue;
      for (Object o : projectsList) {
        Map<String, Object> p = Json.map(o);
        String path = str(p, "path"), pname = str(p, "name");
        if (norm(path).contains(ref)
            || (pname != null && pname.toLowerCase(Locale.ROOT).contains(ref))) {
          // Repeated hits with the same path do not throw, and the later instance replaces the
          // earlier one; any two hits with differing paths throw.
          if (match != null && !path.equals(matchPath))
            throw new IllegalArgumentException(
                "'" + projectRef + "' matches projects in several Android Studio instances ("
                    + matchPath + ", " + path + "). Be more specific.");
          match = info;
          matchPath = path;
        }
      }
    }
    // The error lists this instance's projects first, then each other instance's raw project list
    // together with its port.
    if (match == null) {
      List<String> open = new ArrayList<>();
      open.add("port " + port() + ": " + projectNames(Ide.openProjects()));
      for (Map<String, Object> other : instances)
        open.add("port " + str(other, "port") + ": " + Json.write(other.get("projects")));
      throw new IllegalArgumentException(
          "No open project matches '" + projectRef + "'. Open: " + String.join("; ", open)
              + ". Open it with open_project.");
    }
    Map<String, Object> fwdArgs = new LinkedHashMap<>(args);
    // The full matched path is sent so that the remote findLocal resolves it by exact path
    // comparison rather than by fragment.
    fwdArgs.put("project", matchPath);
    if (lease != null) fwdArgs.put("lease", lease);
    // The port comes from the entry findOtherInstances added to studio_info. The call is bounded
    // by CALL_LIMIT_SECONDS (57).
    return Common.callTool(
        Json.num(match, "port", 0), token(), name, fwdArgs, Duration.ofSeconds(Waits.CALL_LIMIT_SECONDS));
  }

  // Probes the other ports of the range in parallel and returns their studio_info.
  List<Map<String, Object>> findOtherInstances() {
    // Scans base through base+PORT_COUNT-1 and skips only this server's own port.
    int base = Common.basePort();
    List<CompletableFuture<Map<String, Object>>> probes = new ArrayList<>();
    for (int p = base; p < base + Common.PORT_COUNT; p++) {
      if (p == port()) continue;
      final int port = p;
      probes.add(
          CompletableFuture.supplyAsync(
              () -> {
                try {
                  Map<String, Object> info =
                      Json.map(
                          Common.callTool(port, token(), "studio_info", Json.obj(), Duration.ofSeconds(3)));
                  // The port is injected into the reply because forward and instances read it back
                  // from this map.
                  if (info != null) info.put("port", port);
                  return info;
                } catch (Exception e) {
                  return null;
                }
              }));
    }
    List<Map<String, Object>> found = new ArrayList<>();
    // Joining in submission order keeps the result in port order; the total wait is bounded by the
    // slowest probe, not by their sum.
    for (CompletableFuture<Map<String, Object>> f : probes) {
      Map<String, Object> info = f.join();
      if (info != null) found.add(info);
    }
    return found;
  }

  // ---- leases ----

  private Lease activeLease(Project project) {
    String key = norm(project.getBasePath());
    Lease lease = leases.get(key);
    // Expiry is checked only on read. Example: lastUsed at 10:00 and a read at 10:31 gives 31 idle
    // minutes, which is more than 30, so the lease is logged and removed.
    if (lease != null && System.currentTimeMillis() - lease.lastUsed > LEASE_IDLE.toMillis()) {
      Log.write(
          "lease of '"
              + lease.owner
              + "' on "
              + project.getName()
              + " expired after "
              + LEASE_IDLE.toMinutes()
              + " idle minutes");
      // The two-argument remove deletes only if the key still maps to this same lease object, so a
      // fresh claim stored concurrently is not dropped.
      leases.remove(key, lease);
      return null;
    }
    return lease;
  }

  /**
   * Returns null when the project is unclaimed or the lease has just expired; reading the status
   * can itself remove an expired lease.
   */
  Map<String, Object> leaseStatus(Project project) {
    Lease lease = activeLease(project);
    if (lease == null) return null;
    return Json.obj(
        "owner", lease.owner,
        "claimed", Ide.iso(lease.claimed),
        "last_call", Ide.iso(lease.lastUsed),
        "expires_if_idle_until", Ide.iso(lease.lastUsed + LEASE_IDLE.toMillis()));
  }

  private void checkLease(Project project, String token) {
    Lease lease = activeLease(project);
    if (lease == null)
      throw new IllegalStateException(
          "Claim the project first: call claim_project (project='"
              + project.getName()
              + "', owner='<what you are working on>') and pass the returned lease on every call."
              + " This keeps two AI sessions from driving the same project.");
    // A missing token is null, which never equals the lease token, so the caller gets the in-use
    // message.
    if (!lease.token.equals(token)) throw new IllegalStateException(inUse(lease, project));
    // Only a matching call refreshes lastUsed; rejected calls do not extend someone else's lease.
    lease.lastUsed = System.currentTimeMillis();
  }

  private static String inUse(Lease lease, Project project) {
    return "In use: project '"
        + project.getName()
        + "' is claimed by another session ('"
        + lease.owner
        + "', since "
        + Ide.hm(lease.claimed)
        + ", last call "
        + Ide.hm(lease.lastUsed)
        + "). Work on a different project, or ask the user; the lease ends when released or"
        + " after "
        + LEASE_IDLE.toMinutes()
        + " idle minutes.";
  }

  /**
   * Synchronized so that two concurrent claims on the same project cannot both find no lease and
   * both store one.
   */
  private synchronized Object claim(Project project, Map<String, Object> args, String token) {
    String owner = str(args, "owner", "").trim();
    if (owner.isEmpty())
      throw new IllegalArgumentException("owner is required: say who / what is claiming the project.");
    Lease lease = activeLease(project);
    // The holder can re-claim with its own token. This keeps the token and the claimed time,
    // replaces owner, and refreshes lastUsed.
    if (lease != null && !lease.token.equals(token)) throw new IllegalStateException(inUse(lease, project));
    if (lease == null) {
      lease = new Lease();
      // The token is "lease-" followed by the first 16 hex digits of a random UUID with its dashes
      // removed.
      lease.token = "lease-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
      lease.claimed = System.currentTimeMillis();
      lease.projectPath = project.getBasePath();
      leases.put(norm(project.getBasePath()), lease);
      Log.write("project " + project.getName() + " claimed by '" + owner + "'");
    }
    lease.owner = owner;
    lease.lastUsed = System.currentTimeMillis();
    return Json.obj(
        "lease", lease.token,
        "project", project.getName(),
        "path", project.getBasePath(),
        "port", port(),
        "owner", lease.owner,
        "note",
            "Pass project='"
                + project.getName()
                + "' and lease='"
                + lease.token
                + "' on every call. Release with release_project when done; it also ends after "
                + LEASE_IDLE.toMinutes()
                + " idle minutes.");
  }

  /**
   * With force=true any caller may release, whether or not it holds the lease.
   */
  private synchronized Object release(Project project, Map<String, Object> args, String token) {
    boolean force = bool(args, "force", false);
    Lease lease = activeLease(project);
    // A missing or just-expired lease is reported as released=false, not as an error.
    if (lease == null) return Json.obj("released", false, "note", "No active lease.");
    if (!force && !lease.token.equals(token))
      throw new IllegalStateException(
          "Only the holder can release this project (pass your lease). " + inUse(lease, project));
    leases.remove(norm(project.getBasePath()));
    Log.write(
        "lease of '"
            + lease.owner
            + "' on "
            + project.getName()
            + " released"
            + (force ? " (forced)" : ""));
    return Json.obj("released", true, "owner", lease.owner, "forced", force);
  }

  /**
   * Removes the lease without any token check; closeProject calls it, and that call has already
   * passed checkLease.
   */
  void dropLease(Project project) {
    leases.remove(norm(project.getBasePath()));
  }

  // ---- tools with no target project ----

  private Object callGlobal(String name, Project project, Map<String, Object> args) throws Exception {
    // project may be null here; the device and editor handlers receive it as is.
    switch (name) {
      case "studio_info":
        return studioInfo();
      case "instances":
        return instances(args);
      case "open_project":
        return openProject(args);
      case "server_log":
        return Json.obj(
            "lines", Log.tail(Ide.clamp(Json.num(args, "lines", 100), 1, 2000)));
      case "launch_studio":
        return Json.obj("note", "Android Studio is already running (MitaTra port " + port() + ").");
      case "devices":
        return devices.devices(project);
      case "adb":
        return devices.adb(project, args);
      case "logcat":
        return devices.logcat(project, args);
      case "read_log":
        return editor.readLog(args);
      case "actions":
        return editor.actions(project, args);
      default:
        throw new IllegalArgumentException("Unknown tool: " + name);
    }
  }

  // ---- tools the lease protects ----

  private Object callProject(String name, Project project, Map<String, Object> args) throws Exception {
    // Reached only after the lease check, except for names listed in LEASE_FREE.
    switch (name) {
      case "close_project":
        return closeProject(project);
      case "sync":
        return gradle.sync(project, args);
      case "build":
        return gradle.build(project, args);
      case "build_wait":
        return gradle.buildWait(project, args);
      case "build_status":
        return gradle.status(project);
      case "build_cancel":
        return gradle.cancel(project);
      case "get_build_log":
        return gradle.log(project, args);
      case "get_errors":
        return gradle.errors(project, args);
      case "run_configurations":
        return run.configurations(project, args);
      case "run":
        return run.run(project, args);
      case "run_status":
        return run.status(project, args);
      case "stop":
        return run.stop(project, args);
      case "debug_state":
        return debug.state(project, args);
      case "debug_control":
        return debug.control(project, args);
      case "debug_wait":
        return debug.waitFor(project, args);
      case "get_locals":
        return debug.locals(project, args);
      case "evaluate":
        return debug.evaluate(project, args);
      case "breakpoints":
        return debug.breakpoints(project, args);
      case "documents":
        return editor.documents(project, args);
      case "save_all":
        return editor.saveAll();
      case "open_file":
        return editor.openFile(project, args);
      case "refresh_files":
        return editor.refresh(project, args);
      default:
        throw new IllegalArgumentException("Unknown tool: " + name);
    }
  }

  /**
   * This map is what other instances' findOtherInstances receive; forward matches against the name
   * and path in each projects entry.
   */
  private Object studioInfo() {
    ApplicationInfo info = ApplicationInfo.getInstance();
    List<Object> projects = new ArrayList<>();
    for (Project p : Ide.openProjects()) {
      // in_use_by is null for an unclaimed project, and building it can expire a stale lease as a
      // side effect.
      Map<String, Object> entry = Json.obj("name", p.getName(), "path", p.getBasePath(), "in_use_by", leaseStatus(p));
      entry.put("gradle", gradle.brief(p));
      entry.put("debug", debug.brief(p));
      projects.add(entry);
    }
    return Json.obj(
        "android_studio", info.getFullApplicationName(),
        "build", info.getBuild().asString(),
        "mitatra", Common.VERSION,
        "port", port(),
        "process_id", ProcessHandle.current().pid(),
        "projects", projects);
  }

  // Lists this and the other Android Studio instances, or (action=call) runs a tool in
  // the instance matched by port, process id or project.
  private Object instances(Map<String, Object> args) throws Exception {
    // action defaults to "list"; any value other than list or call throws.
    String action = str(args, "action", "list").toLowerCase(Locale.ROOT);
    Map<String, Object> me = Json.map(studioInfo());
    me.put("this_instance", true);
    if (action.equals("list")) {
      List<Object> all = new ArrayList<>();
      all.add(me);
      all.addAll(findOtherInstances());
      return Json.obj(
          "instances",
          all,
          "hint",
          "Tools route by 'project' automatically; action=call runs a tool in a given instance.");
    }
    if (!action.equals("call"))
      throw new IllegalArgumentException("action must be list or call.");
    String instance = str(args, "instance");
    String tool = str(args, "tool");
    if (instance == null || tool == null)
      throw new IllegalArgumentException("action=call needs 'instance' and 'tool'.");
    Map<String, Object> toolArgs = Json.map(args.get("arguments"));
    if (toolArgs == null) toolArgs = Json.obj();
    // timeout_seconds defaults to 57 and is clamped to 1..57.
    int timeout = Waits.clamp(Json.num(args, "timeout_seconds", Waits.CALL_LIMIT_SECONDS), 1, Waits.CALL_LIMIT_SECONDS);

    // A match on this port or on this process id runs the tool through local routing, so any
    // 'project' and 'lease' inside arguments apply as usual.
    boolean isMe = instance.equals(String.valueOf(port())) || instance.equals(String.valueOf(ProcessHandle.current().pid()));
    if (isMe) return routeAndCall(tool, toolArgs); // recursion through local dispatch
    for (Map<String, Object> info : findOtherInstances()) {
      String port = str(info, "port");
      // An instance matches by port, by pid, or by a case-insensitive substring of its serialized
      // project list; the first match in port order wins, with no ambiguity check.
      boolean match =
          instance.equals(port)
              || instance.equals(str(info, "process_id"))
              || Json.write(info.get("projects"))
                  .toLowerCase(Locale.ROOT)
                  .contains(instance.toLowerCase(Locale.ROOT));
      if (match) {
        Object result =
            Common.callTool(Integer.parseInt(port), token(), tool, toolArgs, Duration.ofSeconds(timeout));
        return Json.obj("instance", Json.obj("port", Integer.parseInt(port)), "result", result);
      }
    }
    throw new IllegalArgumentException("No instance matches '" + instance + "'.");
  }

  // open_project: opens (or imports) a folder in this Android Studio so it can be
  // claimed. The first call starts the import; later calls (same path) just wait for
  // completion — imports can open a trust dialog in the IDE that a human has to answer.
  private static final Map<String, Long> OPENING = new ConcurrentHashMap<>();
  /**
   * After 10 minutes an unfinished open is treated as stuck, and the next call triggers it again.
   */
  private static final long OPENING_FORGET_MS = 10 * 60 * 1000L;

  private Object openProject(Map<String, Object> args) throws Exception {
    String pathText = str(args, "path");
    if (pathText == null) throw new IllegalArgumentException("path is required");
    // The path is made absolute and normalized, then reduced with norm to the same key form used
    // for open projects.
    Path path = Paths.get(pathText).toAbsolutePath().normalize();
    if (!path.toFile().isDirectory()) throw new IllegalArgumentException("Not a folder: " + path);
    String key = norm(path.toString());
    // Already open: return at once.
    for (Project p : Ide.openProjects()) {
      // isInitialized keeps a project that is still loading from being reported as open.
      if (norm(p.getBasePath()).equals(key) && p.isInitialized()) {
        OPENING.remove(key);
        return Json.obj("opened", true, "already_open", true,
            "project", p.getName(), "path", p.getBasePath());
      }
    }
    int timeout = Waits.clamp(Json.num(args, "timeout_seconds", Waits.MAX_WAIT_SECONDS), 5, Waits.MAX_WAIT_SECONDS);
    // One import per folder at a time — but a folder stuck past 10 minutes is
    // re-triggered.
    Long startedAt = OPENING.get(key);
    // A start within the last 10 minutes only waits; it does not queue a second openOrImport for
    // the same folder.
    if (startedAt == null || System.currentTimeMillis() - startedAt > OPENING_FORGET_MS) {
      OPENING.put(key, System.currentTimeMillis());
      ApplicationManager.getApplication()
          .invokeLater(
              () -> {
                try {
                  // Runs on the event thread under non-modal modality, so it waits while a modal
                  // dialog is showing.
                  ProjectUtil.openOrImport(path, null, true);
                } catch (Throwable t) {
                  OPENING.remove(key); // failed instantly: retry on the next call
                  Log.error("open_project " + path + " failed", t);
                }
              },
              ModalityState.nonModal());
    }
    // Polls twice a second until timeout_seconds (default 50, clamped to 5..50) runs out.
    long deadline = System.currentTimeMillis() + timeout * 1000L;
    while (System.currentTimeMillis() < deadline) {
      for (Project p : Ide.openProjects()) {
        if (norm(p.getBasePath()).equals(key) && p.isInitialized()) {
          OPENING.remove(key);
          return Json.obj(
              "opened", true, "project", p.getName(), "path", p.getBasePath(),
              "note", "Claim it with claim_project. Android Studio may still be syncing/indexing (see build_status).");
        }
      }
      Thread.sleep(500);
    }
    // The OPENING entry is left in place, so the next call with the same path waits instead of
    // triggering the open again.
    return Json.obj(
        "opened", false,
        "note", Waits.stillRunning(timeout,"the project keeps opening in Android Studio (a trust or import dialog may be waiting in the IDE). Call open_project again with the same path to keep waiting, or check studio_info."));
  }

  private Object closeProject(Project project) throws Exception {
    String name = project.getName();
    // Documents are saved through edtRun before the close is queued.
    Ide.edtRun(() -> FileDocumentManager.getInstance().saveAllDocuments());
    dropLease(project);
    // Closing is queued and not awaited, so the reply can arrive while the project is still open.
    ApplicationManager.getApplication()
        .invokeLater(
            () -> ProjectManager.getInstance().closeAndDispose(project), ModalityState.nonModal());
    return Json.obj("closing", name);
  }
}

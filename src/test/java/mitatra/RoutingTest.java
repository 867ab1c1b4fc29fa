package mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Leases, routing between instances, and the bridge starting the host. */
class RoutingTest {

    @Test
    void aProjectToolNeedsTheHoldersLease() throws Exception {
        Path dir = Host.folder("leased");
        Host.map("open_project", "path", dir.toString());
        String project = dir.toString();
        // With no lease the call is refused, and the message asks the caller to claim first.
        assertTrue(Host.error("build_status", "project", project).contains("Claim the project first"));
        String lease = Json.str(Host.map("claim_project", "project", project, "owner", "first"), "lease");
        assertTrue(Host.map("build_status", "project", project, "lease", lease).containsKey("recent"));
        // Any lease other than the holder's is refused as in use.
        assertTrue(Host.error("build_status", "project", project, "lease", "lease-other").startsWith("In use"));
        // A second claim is refused and the message names the current holder.
        assertTrue(Host.error("claim_project", "project", project, "owner", "second").contains("'first'"));
        assertTrue(Host.error("release_project", "project", project).contains("Only the holder"));
        // force releases without the lease, after which another owner can claim the project.
        assertEquals(true, Host.map("release_project", "project", project, "force", true).get("forced"));
        String second = Json.str(Host.map("claim_project", "project", project, "owner", "second"), "lease");
        assertEquals(true, Host.map("release_project", "project", project, "lease", second).get("released"));
    }

    @Test
    void aSecondInstanceIsListedAndServesItsOwnProjects() throws Exception {
        Host.port();
        Path other = Host.folder("elsewhere");
        // The second host's output is discarded so its pipes never fill.
        Process second = Host.java(List.of(), "com.intellij.standin.Launcher", other.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        try {
            List<Object> instances = null;
            // Polls up to 60 × 0.5 s = 30 s until the first host lists two instances.
            for (int i = 0; i < 60 && (instances == null || instances.size() < 2); i++) {
                Thread.sleep(500);
                instances = Json.list(Host.map("instances").get("instances"));
            }
            assertEquals(2, instances.size(), String.valueOf(instances));
            assertTrue(Json.write(instances).contains(other.toString()));
            String lease = Json.str(Host.map("claim_project", "project", other.toString(), "owner", "t"), "lease");
            // The project is named by folder name rather than path, and the call goes to the first
            // host's port, so the first host must route it to the instance that has the folder
            // open.
            Map<String, Object> status = Host.map("build_status", "project", "elsewhere", "lease", lease);
            assertTrue(status.containsKey("recent"), String.valueOf(status));
        } finally {
            second.destroy();
            second.waitFor();
        }
    }

    @Test
    void theBridgeLaunchesTheHostAndThenOpensProjectsThroughIt() throws Exception {
        // A port with nothing listening is handed to the bridge through MITATRA_PORT, so the
        // bridge has to start a host itself.
        int port = StdioBridgeTest.freePort();
        Path studio = Paths.get("..", "stubs", "studio"); // relative, as a user types it
        Path dir = Host.folder("launched");
        ProcessBuilder pb = Host.java(List.of("MITATRA_PORT", String.valueOf(port)), "mitatra.StdioBridge",
                "--studio", studio.toString());
        // JAVA_HOME points at this test JVM's home for the processes the bridge starts.
        pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
        try (StdioBridgeTest.Bridge b = new StdioBridgeTest.Bridge(pb)) {
            Map<String, Object> started = Json.map(Json.parse(b.call("launch_studio", Json.obj(), false)));
            assertEquals(true, started.get("started"), String.valueOf(started));
            // The second launch_studio finds the host running and passes project_path on to
            // open_project, whose result comes back nested.
            Map<String, Object> again = Json.map(Json.parse(b.call("launch_studio",
                    Json.obj("project_path", dir.toString()), false)));
            assertEquals(true, again.get("already_running"));
            assertEquals(true, Json.map(again.get("open_project")).get("opened"), String.valueOf(again));
        } finally {
            // The host the bridge started is a separate process; its pid is read from studio_info
            // and the process is destroyed.
            Map<String, Object> info = Json.map(Common.callTool(port, null, "studio_info", Json.obj(), Duration.ofSeconds(5)));
            ProcessHandle.of(Json.num(info, "process_id", 0)).ifPresent(ProcessHandle::destroy);
        }
    }
}

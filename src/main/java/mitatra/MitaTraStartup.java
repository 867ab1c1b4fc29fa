package mitatra;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;

/**
 * Plugin entry point. Starts the embedded MCP server when Studio comes up and stops it on exit.
 * Both appFrameCreated() and appStarted() trigger startup; start() runs only once.
 */
public final class MitaTraStartup implements AppLifecycleListener {

    private static McpServer server;
    private static Tools tools;

    @Override
    public void appFrameCreated(List<String> commandLineArgs) {
        start();
    }

    @Override
    public void appStarted() {
        start();
    }

    @Override
    public void appClosing() {
        stop();
    }

    static synchronized void start() {
        if (server != null) return; // idempotent: both hooks may fire
        try {
            tools = new Tools();
            // Gradle listeners are bound to an application-wide disposable.
            Disposable appLife = Disposer.newDisposable("MitaTra");
            Disposer.register(ApplicationManager.getApplication(), appLife);
            tools.gradle.listen(appLife);

            McpServer s = new McpServer(tools);
            tools.attach(s);
            int port = s.start();
            if (port == 0) {
                Log.write("MitaTra " + Common.VERSION + ": no free port in " + Common.basePort()
                        + "-" + (Common.basePort() + Common.PORT_COUNT - 1));
                Disposer.dispose(appLife);
                return;
            }
            server = s;
            // Attach run watchers to the projects that are already open.
            for (Project p : Ide.openProjects()) tools.run.watch(p);
            Log.write("MitaTra " + Common.VERSION + " listening on http://127.0.0.1:" + port + "/mcp");
        } catch (Throwable t) {
            Log.error("MitaTra failed to start", t);
        }
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
            Log.write("MitaTra stopped");
        }
    }
}

// Stand-in for the IDE's start-up: loads the plug-ins' application listeners from META-INF/plugin.xml on the
// class path, starts them and opens the project folders given.
package com.intellij.standin;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Launcher {
    private static final Logger LOG = Logger.getInstance(Launcher.class);
    private static final List<AppLifecycleListener> LISTENERS = new ArrayList<>();
    private static boolean started;

    private Launcher() {}

    /** Starts the application and its listeners (once), then opens each folder; returns when done. */
    public static synchronized void start(String... projectFolders) {
        Application app = ApplicationManager.getApplication();
        if (!started) {
            started = true;
            LOG.info("Stand-in Studio starting");
            try {
                Enumeration<URL> xmls = Launcher.class.getClassLoader().getResources("META-INF/plugin.xml");
                while (xmls.hasMoreElements()) load(xmls.nextElement());
            } catch (Exception e) {
                LOG.error("cannot read plugin.xml", e);
            }
            List<String> args = List.of(projectFolders);
            // Each listener gets appFrameCreated and appStarted back to back, whereas the IDE
            // sends appFrameCreated to every listener before any of them gets appStarted.
            for (AppLifecycleListener l : LISTENERS) {
                app.invokeAndWait(() -> {
                    l.appFrameCreated(args);
                    l.appStarted();
                });
            }
        }
        for (String folder : projectFolders) {
            Path path = Path.of(folder).toAbsolutePath().normalize();
            app.invokeAndWait(() -> {
                if (ProjectUtil.openOrImport(path, null, true) == null) LOG.warn("not a folder: " + path);
            });
        }
    }

    private static void load(URL xml) throws Exception {
        org.w3c.dom.Document doc;
        try (InputStream in = xml.openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        NodeList groups = doc.getElementsByTagName("applicationListeners");
        for (int g = 0; g < groups.getLength(); g++) {
            NodeList items = ((Element) groups.item(g)).getElementsByTagName("listener");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                // Only application listeners on the AppLifecycleListener topic are created here;
                // other topics and project listeners are skipped, though the IDE subscribes them
                // all.
                if (!AppLifecycleListener.class.getName().equals(e.getAttribute("topic"))) continue;
                try {
                    LISTENERS.add((AppLifecycleListener) Class.forName(e.getAttribute("class"))
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    LOG.error("cannot create listener " + e.getAttribute("class") + " from " + xml, ex);
                }
            }
        }
    }

    /** Tells the listeners the application is closing, then disposes it. */
    public static synchronized void stop() {
        for (AppLifecycleListener l : LISTENERS) l.appClosing();
        Disposer.dispose(ApplicationManager.getApplication());
        LOG.info("Stand-in Studio stopped");
    }

    public static void main(String[] args) throws InterruptedException {
        start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop, "shutdown"));
        Thread.currentThread().join();
    }
}

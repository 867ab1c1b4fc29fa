// Stand-in for the IDE's API: a project's run configurations, loaded from <base>/.run/*.run.xml on first use.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RunManager {
    private static final Map<Project, RunManager> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<RunnerAndConfigurationSettings> settings = new ArrayList<>();
    private volatile RunnerAndConfigurationSettings selected;

    private RunManager(Project project) {
        File[] files = project.getBasePath() == null ? null
                : new File(project.getBasePath(), ".run").listFiles((d, n) -> n.endsWith(".run.xml"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            try {
                NodeList configs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
                        .getElementsByTagName("configuration");
                for (int i = 0; i < configs.getLength(); i++) {
                    Element c = (Element) configs.item(i);
                    String command = null;
                    NodeList options = c.getElementsByTagName("option");
                    for (int j = 0; j < options.getLength(); j++) {
                        Element o = (Element) options.item(j);
                        if (o.getAttribute("name").equals("SCRIPT_TEXT")) command = o.getAttribute("value");
                    }
                    settings.add(new RunnerAndConfigurationSettings(project, c.getAttribute("name"),
                            c.getAttribute("type"), command, "true".equals(c.getAttribute("temporary"))));
                }
            } catch (Exception e) {
                com.intellij.openapi.diagnostic.Logger.getInstance(RunManager.class)
                        .warn("cannot read run configuration " + f, e);
            }
        }
        // The first configuration read becomes the selection, whereas IntelliJ restores the
        // selection saved in the workspace.
        if (!settings.isEmpty()) selected = settings.get(0);
    }

    public static RunManager getInstance(Project project) {
        return ALL.computeIfAbsent(project, RunManager::new);
    }

    public List<RunnerAndConfigurationSettings> getAllSettings() { return new ArrayList<>(settings); }

    public RunnerAndConfigurationSettings getSelectedConfiguration() { return selected; }

    public void setSelectedConfiguration(RunnerAndConfigurationSettings settings) { selected = settings; }
}

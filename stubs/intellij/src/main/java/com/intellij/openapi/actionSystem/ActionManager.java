// Stand-in for the IDE's API: the registered actions, by id.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.internal.ExternalSystemProcessingManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new LinkedHashMap<>();

    /**
     * Only these three ids are known here, so any other id gives null, whereas IntelliJ's
     * ActionManager holds every action that the platform and plugins register.
     */
    private ActionManager() {
        register("SaveAll", "Save All", p -> FileDocumentManager.getInstance().saveAllDocuments());
        register("Android.SyncProject", "Sync Project with Gradle Files", p -> ExternalSystemUtil.refreshProject(
                project(p).getBasePath(), new ImportSpecBuilder(project(p), new ProjectSystemId("GRADLE"))
                        .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)));
        register("Android.CancelBuild", "Stop Gradle Build", p -> {
            String id = ExternalSystemTaskId.getProjectId(project(p));
            ExternalSystemProcessingManager.getInstance().cancelAll(id);
        });
    }

    private static Project project(Project p) {
        if (p == null) throw new IllegalStateException("This action needs a project.");
        return p;
    }

    private void register(String id, String text, Consumer<Project> perform) {
        actions.put(id, new AnAction(text) {
            @Override
            public void actionPerformed(DataContext context) {
                perform.accept((Project) context.getData(DataContext.PROJECT));
            }
        });
    }

    public static ActionManager getInstance() { return INSTANCE; }

    public List<String> getActionIdList(String prefix) {
        List<String> out = new ArrayList<>();
        for (String id : actions.keySet()) if (id.startsWith(prefix)) out.add(id);
        return out;
    }

    public AnAction getAction(String id) { return actions.get(id); }

    /**
     * This is the same lookup as getAction, whereas IntelliJ's version may return an unloaded stub
     * for a registered action.
     */
    public AnAction getActionOrStub(String id) { return actions.get(id); }
}

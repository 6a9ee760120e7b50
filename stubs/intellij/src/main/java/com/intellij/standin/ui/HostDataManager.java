// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiDocumentManager;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data context of a component asks every DataProvider from the component up through its
 * parents (a window continues at its owner). The host then answers "project", "editor",
 * "psi.File" and "virtualFile": the editor is the one the component lies in, else the selected
 * editor tab of the project; the project is the editor's, else the one a parent names in its
 * PROJECT_PROPERTY, else the single open project.
 */
public class HostDataManager extends DataManager {
    /**
     * Client property of a JComponent (a window's root pane, say) that names its project.
     */
    public static final String PROJECT_PROPERTY = "standin.project";

    @NotNull
    @Override
    public DataContext getDataContext(@Nullable Component component) {
        return dataId -> getData(dataId, component);
    }

    @Nullable
    private static Object getData(@NotNull String dataId, @Nullable Component component) {
        for (Component c = component; c != null; c = getParent(c)) {
            Object data = c instanceof DataProvider ? ((DataProvider) c).getData(dataId) : null;
            if (data != null) {
                return data;
            }
        }
        Editor editor = null;
        for (Editor candidate : EditorFactory.getInstance().getAllEditors()) {
            if (component != null && SwingUtilities.isDescendingFrom(component, candidate.getComponent())) {
                editor = candidate;
            }
        }
        Project project = editor != null && editor.getProject() != null ? editor.getProject() : findProject(component);
        if (editor == null && project != null) {
            editor = ((HostFileEditorManager) FileEditorManager.getInstance(project)).getSelectedEditor();
        }
        switch (dataId) {
            case "project":
                return project;
            case "editor":
                return editor;
            case "psi.File":
                return editor == null || project == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            case "virtualFile":
                return editor == null ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
            default:
                return null;
        }
    }

    @Nullable
    private static Project findProject(@Nullable Component component) {
        for (Component c = component; c != null; c = getParent(c)) {
            Object project = c instanceof JComponent ? ((JComponent) c).getClientProperty(PROJECT_PROPERTY) : null;
            if (project != null) {
                return (Project) project;
            }
        }
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        return openProjects.length == 1 ? openProjects[0] : null;
    }

    @Nullable
    private static Component getParent(@NotNull Component c) {
        return c instanceof Window ? ((Window) c).getOwner() : c.getParent();
    }
}

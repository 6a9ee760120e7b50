// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor tabs of a project. They exist without a window too; the window shows getTabs().
 */
public class HostFileEditorManager extends FileEditorManager {
    private final Project myProject;
    private final JTabbedPane myTabs = new JTabbedPane();

    public HostFileEditorManager(@NotNull Project project) {
        myProject = project;
        myTabs.putClientProperty(HostDataManager.PROJECT_PROPERTY, project);
    }

    @NotNull
    public JTabbedPane getTabs() {
        return myTabs;
    }

    /**
     * Returns the file's editor of this project: an existing one, else a new one in a new tab.
     * Selects its tab.
     */
    @Nullable
    public Editor openFile(@NotNull VirtualFile file) {
        Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) {
            return null;
        }
        Editor[] editors = EditorFactory.getInstance().getEditors(document, myProject);
        Editor editor = editors.length > 0 ? editors[0] : EditorFactory.getInstance().createEditor(document, myProject);
        if (editors.length == 0) {
            myTabs.addTab(file.getName(), editor.getComponent());
        }
        if (myTabs.indexOfComponent(editor.getComponent()) >= 0) {
            myTabs.setSelectedComponent(editor.getComponent());
        }
        return editor;
    }

    @Nullable
    public Editor getSelectedEditor() {
        for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
            if (editor.getComponent() == myTabs.getSelectedComponent()) {
                return editor;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
        Editor editor = openFile(descriptor.getFile());
        if (editor != null) {
            editor.getCaretModel().moveToOffset(Math.min(descriptor.getOffset(), editor.getDocument().getTextLength()));
            if (focusEditor) {
                editor.getContentComponent().requestFocusInWindow();
            }
        }
        return editor;
    }
}

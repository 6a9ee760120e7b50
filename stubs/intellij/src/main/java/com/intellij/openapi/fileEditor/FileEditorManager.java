// Stand-in for the IntelliJ platform class com.intellij.openapi.fileEditor.FileEditorManager.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor tabs of a project.
 */
public abstract class FileEditorManager {
    public static FileEditorManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, FileEditorManager.class);
    }

    /**
     * Opens or selects the file's editor and moves its caret to the descriptor's offset.
     */
    @Nullable
    public abstract Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor);
}

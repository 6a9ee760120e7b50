// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.EditorFactory.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and releases editors, and tells its listeners about them.
 */
public abstract class EditorFactory {
    public static EditorFactory getInstance() {
        return ServiceManager.getService(EditorFactory.class);
    }

    @NotNull
    public abstract Editor createEditor(@NotNull Document document, @Nullable Project project);

    public abstract void releaseEditor(@NotNull Editor editor);

    @NotNull
    public abstract Editor[] getAllEditors();

    /**
     * The editors of the document; with a project, only that project's.
     */
    @NotNull
    public abstract Editor[] getEditors(@NotNull Document document, @Nullable Project project);

    /**
     * The listener is removed when parentDisposable is disposed.
     */
    public abstract void addEditorFactoryListener(@NotNull EditorFactoryListener listener, @NotNull Disposable parentDisposable);
}

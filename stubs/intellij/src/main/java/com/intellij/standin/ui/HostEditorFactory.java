// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates HostEditors. A new editor is announced to the listeners first, then gets its first
 * folding pass; a released one is announced before it is taken down.
 */
public class HostEditorFactory extends EditorFactory {
    private final List<Editor> myEditors = new CopyOnWriteArrayList<>();
    private final List<EditorFactoryListener> myListeners = new CopyOnWriteArrayList<>();

    @NotNull
    @Override
    public Editor createEditor(@NotNull Document document, @Nullable Project project) {
        HostEditor editor = new HostEditor(document, project);
        myEditors.add(editor);
        for (EditorFactoryListener listener : myListeners) {
            listener.editorCreated(new EditorFactoryEvent(this, editor));
        }
        editor.runFoldingPass();
        return editor;
    }

    @Override
    public void releaseEditor(@NotNull Editor editor) {
        if (!myEditors.remove(editor)) {
            return;
        }
        for (EditorFactoryListener listener : myListeners) {
            listener.editorReleased(new EditorFactoryEvent(this, editor));
        }
        ((HostEditor) editor).release();
    }

    @NotNull
    @Override
    public Editor[] getAllEditors() {
        return myEditors.toArray(new Editor[0]);
    }

    @NotNull
    @Override
    public Editor[] getEditors(@NotNull Document document, @Nullable Project project) {
        return myEditors.stream()
                .filter(editor -> editor.getDocument() == document && (project == null || project == editor.getProject()))
                .toArray(Editor[]::new);
    }

    @Override
    public void addEditorFactoryListener(@NotNull EditorFactoryListener listener, @NotNull Disposable parentDisposable) {
        myListeners.add(listener);
        Disposer.register(parentDisposable, () -> myListeners.remove(listener));
    }
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.event.EditorFactoryAdapter.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

/**
 * An EditorFactoryListener with empty bodies.
 */
public abstract class EditorFactoryAdapter implements EditorFactoryListener {
    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
    }

    @Override
    public void editorReleased(@NotNull EditorFactoryEvent event) {
    }
}

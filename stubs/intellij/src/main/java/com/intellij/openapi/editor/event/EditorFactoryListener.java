// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.event.EditorFactoryListener.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

/**
 * Hears editors being created and released.
 */
public interface EditorFactoryListener {
    void editorCreated(@NotNull EditorFactoryEvent event);

    void editorReleased(@NotNull EditorFactoryEvent event);
}

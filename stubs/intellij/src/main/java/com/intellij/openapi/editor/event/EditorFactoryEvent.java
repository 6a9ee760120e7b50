// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.event.EditorFactoryEvent.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * An editor that was created or released; the source is the factory.
 */
public class EditorFactoryEvent extends EventObject {
    private final Editor myEditor;

    public EditorFactoryEvent(@NotNull EditorFactory editorFactory, @NotNull Editor editor) {
        super(editorFactory);
        myEditor = editor;
    }

    @NotNull
    public Editor getEditor() {
        return myEditor;
    }
}

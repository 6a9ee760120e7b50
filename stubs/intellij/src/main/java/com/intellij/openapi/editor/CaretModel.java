// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.CaretModel.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

/**
 * The caret of an editor.
 */
public interface CaretModel {
    int getOffset();

    @NotNull
    VisualPosition getVisualPosition();

    void moveToOffset(int offset);
}

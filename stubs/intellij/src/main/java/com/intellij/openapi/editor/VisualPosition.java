// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.VisualPosition.
package com.intellij.openapi.editor;

/**
 * A line and column as shown on screen; a tab counts as the columns it takes.
 */
public class VisualPosition {
    public final int line;
    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}

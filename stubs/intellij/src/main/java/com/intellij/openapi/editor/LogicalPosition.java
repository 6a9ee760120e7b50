// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.LogicalPosition.
package com.intellij.openapi.editor;

/**
 * A line and column of the document; a tab counts as the columns it takes.
 */
public class LogicalPosition {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}

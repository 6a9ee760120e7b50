// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.Editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;

import java.awt.Point;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text editor over a Document.
 */
public interface Editor {
    @NotNull
    Document getDocument();

    @Nullable
    Project getProject();

    @NotNull
    CaretModel getCaretModel();

    /**
     * The component that shows the text; overlays are added to it as children.
     */
    @NotNull
    JComponent getContentComponent();

    /**
     * The whole editor component, including its scroll pane.
     */
    @NotNull
    JComponent getComponent();

    @NotNull
    MarkupModel getMarkupModel();

    @NotNull
    FoldingModel getFoldingModel();

    int getLineHeight();

    @NotNull
    LogicalPosition xyToLogicalPosition(@NotNull Point p);

    int logicalPositionToOffset(@NotNull LogicalPosition pos);

    @NotNull
    VisualPosition offsetToVisualPosition(int offset);

    /**
     * Returns a new Point, the upper left corner of the position, in content component coordinates.
     */
    @NotNull
    Point visualPositionToXY(@NotNull VisualPosition visible);
}

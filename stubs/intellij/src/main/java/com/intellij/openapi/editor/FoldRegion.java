// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.FoldRegion.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A foldable range of an editor. A collapsed region shows its placeholder text.
 */
public interface FoldRegion extends RangeMarker {
    @NotNull
    Editor getEditor();

    boolean isExpanded();

    /**
     * Changing the state notifies the folding model's listeners.
     */
    void setExpanded(boolean expanded);

    @NotNull
    String getPlaceholderText();

    @Nullable
    FoldingGroup getGroup();

    boolean shouldNeverExpand();
}

// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.markup.MarkupModel.
package com.intellij.openapi.editor.markup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The highlighters painted on an editor's text.
 */
public interface MarkupModel {
    @NotNull
    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, @Nullable TextAttributes textAttributes,
                                         @NotNull HighlighterTargetArea targetArea);

    void removeHighlighter(@NotNull RangeHighlighter highlighter);
}

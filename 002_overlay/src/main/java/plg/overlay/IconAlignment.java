package plg.overlay;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

/**
 * Where an overlay icon sits at the text range of its element.
 */
public enum IconAlignment {
    /**
     * Over the start of the range; the fold placeholders leave room for it at the left.
     */
    INNER_LEFT(false, 0),
    /**
     * Just after the end of the range, a small gap away from the text. The end moves when a
     * wrapped element is cut to its first line, so this alignment depends on line wraps.
     */
    OUTER_RIGHT(true, 2);

    private final boolean atEnd;
    private final int gap;

    IconAlignment(boolean atEnd, int gap) {
        this.atEnd = atEnd;
        this.gap = gap;
    }

    /**
     * The document offset the icon's upper left corner is placed at.
     */
    public int getOffset(@NotNull TextRange range) {
        return atEnd ? range.getEndOffset() : range.getStartOffset();
    }

    /**
     * Pixels added to the x position of the offset.
     */
    public int getAdditionalVisualOffset(int iconWidth) {
        return gap;
    }

    public boolean isLineWrapDependend() {
        return atEnd;
    }
}

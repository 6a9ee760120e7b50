/*
 * Declares the state a link preview exposes: the listed anchors, an optional pinned item, a set of
 * highlight strings, a title, a source anchor, a screen location and visibility.
 * SetContentFromAnchor fills several of these in one call, copyFrom takes them over from another
 * handler, and unregister releases resources.
 */
package plg.ui.preview;

import com.intellij.ui.awt.RelativePoint;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;

/**
 * Interface for handler for link preview
 */
public interface PreviewHandler {
    void copyFrom(@NotNull PreviewHandler other);

    void addContent(@NotNull LinkAnchor content);

    @NotNull
    List<LinkAnchor> getContent();

    void setContent(@NotNull List<LinkAnchor> content);

    @Nullable
    PreviewItem getPinnedContent();

    void setPinnedContent(@Nullable PreviewItem pinnedItem);

    void addHighlighting(@NotNull String content);

    @NotNull
    Set<String> getHighlighting();

    void setHighlighting(@NotNull Set<String> highlighting);


    /**
     * The pinned item may be null, in which case nothing is pinned at the top.
     */
    void SetContentFromAnchor(@NotNull LinkAnchor source, @Nullable PreviewItem pinnedAtTop);

    @NotNull
    String getTitle();

    void setTitle(@NotNull String title);

    @Nullable
    LinkAnchor getContentAnchor();

    /**
     * Gets the intended Location for the preview
     *
     * @return the relative location
     */
    @NotNull
    RelativePoint getRelativeLocation();


    void setRelativeLocation(@NotNull RelativePoint relativePoint);

    boolean isVisible();

    void setVisible(boolean visible);

    /**
     * Responsible for unregistering/freeing up resources
     */
    void unregister();
}

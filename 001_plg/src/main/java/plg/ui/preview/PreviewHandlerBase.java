/*
 * Supplies the part of PreviewHandler shared by handlers: storing the pinned item and the source
 * anchor, deriving content, highlighting and title from one anchor's non-deprecated links, and
 * copying state from another handler. Subclasses store the rest, since content, highlighting,
 * title, location and visibility are written here only through the interface's setters.
 */
package plg.ui.preview;

import com.intellij.util.containers.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.SketchlinkManager;

/**
 * Utilities for handlers
 */
public abstract class PreviewHandlerBase implements PreviewHandler {
    @Nullable
    protected PreviewItem myPinnedAnchor;
    @Nullable
    private LinkAnchor highlightingSource = null;

    @Override
    public void SetContentFromAnchor(@NotNull LinkAnchor source, @Nullable PreviewItem pinnedAtTop) {
        // Links are fetched through the source's own project, so no project has to be passed in.
        List<LinkAnchor> notDeprecated = SketchlinkManager.getInstance(source.getProject()).getLinksNotDeprecated(source);
        Set<LinkAnchor> content = new ConcurrentHashSet<>(notDeprecated.size());
        Set<String> highlight = new ConcurrentHashSet<>(notDeprecated.size());

        for (LinkAnchor linkAnchor : notDeprecated) {
            // A RemoteLinkAnchorM is listed through its parent, so two such anchors with ids a and
            // b under one parent P give content {P} and highlight {a, b}.
            if (linkAnchor instanceof RemoteLinkAnchorM) {
                content.add(((RemoteLinkAnchorM) linkAnchor).getParentAnchor());
            } else {
                content.add(linkAnchor);
            }
            // Highlighting always uses the linked anchor's own id, even when content shows its
            // parent.
            highlight.add(linkAnchor.getAnchorId());
        }

        // The set's order is not defined, so the list is sorted with SketchAnchorComparable to
        // give stable rows.
        List<LinkAnchor> contentList = new ArrayList<>(content);
        Collections.sort(contentList, new SketchAnchorComparable());

        // Kept so that copyFrom can rebuild from the same source; set first, so that a list
        // rebuilt by setContent offers its rows for this source.
        highlightingSource = source;

        // The pinned item is set before the content, so it is already in place when the list is
        // rebuilt.
        setPinnedContent(pinnedAtTop);
        setContent(contentList);
        setHighlighting(highlight);
        // For example, a source described as "Foo" gives the title "Linked Sketches for Foo".
        setTitle("Linked Sketches for " + source.getDescription());
    }

    @Nullable
    @Override
    public LinkAnchor getContentAnchor() {
        return highlightingSource;
    }

    @Override
    public void copyFrom(@NotNull PreviewHandler other) {
        // Rebuilding first carries over the source anchor, which has no setter; the lines after
        // then overwrite the pinned item, content, highlighting and title with the other handler's
        // current values.
        if (other.getContentAnchor() != null) {
            SetContentFromAnchor(other.getContentAnchor(), other.getPinnedContent());
        }
        setPinnedContent(other.getPinnedContent());
        setContent(other.getContent());
        setHighlighting(other.getHighlighting());
        // Location is copied only here, since SetContentFromAnchor never sets it.
        setRelativeLocation(other.getRelativeLocation());
        setTitle(other.getTitle());
    }

    @Nullable
    @Override
    public PreviewItem getPinnedContent() {
        return myPinnedAnchor;
    }

    @Override
    public void setPinnedContent(@Nullable PreviewItem pinnedItem) {
        myPinnedAnchor = pinnedItem;
    }
}

/*
 * Shows sketch previews for linked anchors in an IDE tool window docked on the right, holding a
 * list of anchors, a set of highlighted IDs, a title and a location as its state. Anchors arrive
 * through addContent or setContent, and the preview items of previewable anchors are switched to
 * tool-window mode and given the current highlight set before they are shown. The tool window is
 * registered lazily by createToolwindowIfNeccessary, which also logs entry into this mode, and
 * unregister drops both window references so that a later call registers a new one.
 * setContentToToolwindow rebuilds the displayed list with the pinned item first, or shows an
 * options panel when there is nothing to show.
 */
package plg.ui.preview;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ConcurrentHashSet;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.PreviewableAnchor;
import plg.websocket.commands.builder.LoggingRequestBuilder;

/** Preview Handler for ToolWindows. */
public class PreviewHandlerToolwindow extends PreviewHandlerBase {

    public final static String toolwindowName = "Sketchlink";
    @NotNull private final Project project;

    @NotNull private List<LinkAnchor> content;  // Anchors that are/were used as content of ToolWindow
    /**
     * Pushed to every preview item through updateContentSettings each time it changes.
     */
    @NotNull private Set<String> linkedIDs;             // IDs highlighted in all preview items
    @NotNull private String currentTitle;      // Current Title of ToolWindow
    @NotNull private RelativePoint relativeLocation;

    @Nullable private ToolWindow toolwindow;
    @Nullable private PreviewToolWindow myPreviewToolWindow;  // Currently opened ToolWindowPanes
    private EmptyPreviewOptions previewOptions;

    public PreviewHandlerToolwindow(@NotNull final Project project) {
        super();
        this.content = new Vector<>();
        this.linkedIDs = new ConcurrentHashSet<>();
        this.currentTitle = "";
        this.relativeLocation = new RelativePoint(new Point(0,0));
        this.project = project;
    }

    @Override
    public void addContent(@NotNull LinkAnchor anchor) {
        // Duplicate anchors, compared by equals, are ignored so an item is not added to the window
        // twice.
        if (content.contains(anchor))
            return;

        content.add(anchor);
        if (anchor instanceof PreviewableAnchor) {
            PreviewItem previewItem = ((PreviewableAnchor)anchor).getPreviewItem();
            // The window is created before the item is added; if registration fails,
            // myPreviewToolWindow stays null and the anchor is kept only in content.
            createToolwindowIfNeccessary();
            updateContentSettings(previewItem);
            if (myPreviewToolWindow != null) {
                myPreviewToolWindow.addSketches(previewItem);
            }
        }

    }

    private void updateContentSettings(@NotNull PreviewItem previewItem) {
        previewItem.setToolWindowMode(true);
        previewItem.setHighlightedIDs(getHighlighting());
    }

    /**
     * Re-applies tool-window mode and the current highlight set to the pinned item and to every
     * previewable anchor, after content or highlighting changes.
     */
    private void updateContentSettings() {
        PreviewItem pinnedItem = getPinnedContent();
        if (pinnedItem != null)
            updateContentSettings(pinnedItem);

        for (LinkAnchor anchor : content) {
            if (anchor instanceof PreviewableAnchor)
                updateContentSettings(((PreviewableAnchor)anchor).getPreviewItem());
        }
    }

    @Override
    @NotNull
    public List<LinkAnchor> getContent() {
        return content;
    }

    @Override
    public void setContent(@NotNull List<LinkAnchor> anchors) {
        // The existing list is cleared and refilled rather than replaced, so a list obtained
        // earlier from getContent sees the new anchors.
        content.clear();
        content.addAll(anchors);
        updateContentSettings();
        // Showing the window is what loads the new content into it through setContentToToolwindow.
        setVisible(true);
    }

    @Override
    public void addHighlighting(@NotNull String id) {
        linkedIDs.add(id);
        updateContentSettings();
    }

    @Override
    @NotNull
    public Set<String> getHighlighting() {
        return linkedIDs;
    }

    @Override
    public void setHighlighting(@NotNull Set<String> linkedIDs) {
        this.linkedIDs.clear();
        this.linkedIDs.addAll(linkedIDs);
        updateContentSettings();
    }

    @Override
    @NotNull
    public String getTitle() { return currentTitle; }
    @Override
    public void setTitle(@NotNull String title) {
        // The prefix is added once, so "Foo" becomes " - Foo" and " - Foo" stays as it is, and
        // repeated calls do not stack prefixes.
        currentTitle = title.startsWith(" - ") ? title : " - " + title;
        if (myPreviewToolWindow != null)
            myPreviewToolWindow.setTitle(currentTitle);
    }

    @Override
    @NotNull
    public RelativePoint getRelativeLocation() { return relativeLocation; }
    @Override
    public void setRelativeLocation(@NotNull RelativePoint point) {
        relativeLocation = point;
    }

    @Override
    public boolean isVisible() { return myPreviewToolWindow != null && myPreviewToolWindow.isShowing(); }

    @Override
    public void setVisible(boolean visible) {
        PreviewManager.getInstance(project).updateAvailableViews();
        // The content is reloaded even when hiding; a newly registered window is opened first and
        // then closed again if visible is false.
        if (createToolwindowIfNeccessary()) {
            setContentToToolwindow();
            if (myPreviewToolWindow != null) {
                myPreviewToolWindow.setOpen(visible);
            }
        }
    }

    @Override
    public void unregister() {
        if (toolwindow == null)
            return;
        // Setting both window fields to null makes createToolwindowIfNeccessary register a new
        // window on the next call.
        toolwindow.setAvailable(false, null);
        ToolWindowManager.getInstance(project).unregisterToolWindow(toolwindowName);
        toolwindow = null;
        myPreviewToolWindow = null;
    }

    private void setContentToToolwindow() {
        List<PreviewItem> toShow = new ArrayList<>(content.size());
        for (LinkAnchor linkAnchor : content) {
            if (linkAnchor instanceof PreviewableAnchor)
                toShow.add(((PreviewableAnchor)linkAnchor).getPreviewItem());
        }

        PreviewItem pinnedContent = getPinnedContent();
        if (pinnedContent != null) {
            // The pinned item is removed and then inserted at index 0 so that it comes first and
            // is not shown twice, e.g. [A, P, B] with P pinned becomes [P, A, B].
            if (toShow.contains(pinnedContent)) {
                toShow.remove(pinnedContent);
            }
            toShow.add(0, pinnedContent);
        }

        if (createToolwindowIfNeccessary()) {
            if (myPreviewToolWindow != null) {
                // Emptiness is checked on content and the pinned item, not on toShow, so anchors
                // that aren't previewable still count as content.
                if (content.size() == 0 && pinnedContent == null) {
                    previewOptions = new EmptyPreviewOptions(PreviewManager.getInstance(project));
                    myPreviewToolWindow.setContent(previewOptions.getRootPanel());
                } else {
                    // The options panel is discarded once sketches replace it.
                    if (previewOptions != null)
                        previewOptions = null;
                    myPreviewToolWindow.setSketches(toShow);
                }
                myPreviewToolWindow.setTitle(getTitle());
                myPreviewToolWindow.scrollToTop();
            }
        }
    }

    private boolean createToolwindowIfNeccessary() {
        // An existing preview window skips registration; false is returned only when the manager
        // gives back no tool window.
        if (myPreviewToolWindow != null)
            return true;

        toolwindow = ToolWindowManager.getInstance(project).registerToolWindow(toolwindowName, true, ToolWindowAnchor.RIGHT);
        if (toolwindow == null)
            return false;

        myPreviewToolWindow = new PreviewToolWindow(currentTitle, toolwindow, project);
        myPreviewToolWindow.setTitle(getTitle());

        myPreviewToolWindow.setActive(true);
        myPreviewToolWindow.setOpen(true);

        // Log entering tool window mode
        new LoggingRequestBuilder("enter toolwindow mode;").send(project);

        return true;
    }
}

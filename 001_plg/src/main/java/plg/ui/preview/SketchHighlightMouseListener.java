/*
 * Lets the user jump from markers in a sketch preview to the code they are linked to. Moving the
 * mouse highlights markers under the pointer and stores their non-null ids on the panel, and
 * leaving the panel clears both. A left click reads those stored ids back and resolves them to
 * known anchors. SketchlinkManager then browses to the local anchors linked to them, and the
 * preview opens at the target only when exactly one is found. A right click shows the highlight
 * context menu, so clicks depend on mouseMoved having filled the highlighted ids first.
 */
package plg.ui.preview;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ConcurrentHashSet;
import com.kitfox.svg.ShapeElement;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchlinkManager;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.commands.builder.LoggingRequestBuilder;

/**
 * Mouse Listener for highlighting and browsing markers of a sketch in the preview
 * Reacts to mouse movement and to left and right mouse click on preview items
 */
public class SketchHighlightMouseListener implements MouseMotionListener, MouseListener {
    @NotNull
    private final Project project;

    /**
     * create new preview listener
     *
     * @param project
     *         project
     */
    public SketchHighlightMouseListener(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent e) {
        Component component = e.getComponent();
        if (!(component instanceof SVGPanelExt))
            return;

        SVGPanelExt svgPanelExt = (SVGPanelExt) component;

        //get all marker ids
        Set<String> highlightedIDs = svgPanelExt.getHighlightedIDs();
        String sketchID = svgPanelExt.getDiagramEx().getSketchID();
        LinkAnchor sketchAnchor = SketchlinkManager.getInstance(project).getKnownAnchor(sketchID);

        // Both the browse and the menu paths stop here unless the sketch shown in the panel is
        // known as a RemoteLinkAnchorS.
        if (!(sketchAnchor instanceof RemoteLinkAnchorS))
            return;


        //check that browsing is requested by left click
        if (e.getButton() == MouseEvent.BUTTON1) {
            // A null set, as left by mouseExited, or an empty one means the click hit no marker.
            if (highlightedIDs == null || highlightedIDs.size() == 0)
                return;

            Set<LinkAnchor> selectedMarkers = new HashSet<>(highlightedIDs.size());
            //resolve marker ids to marker items
            for (String highlightedID : highlightedIDs) {
                // Ids with no known anchor are skipped silently; if none resolve, nothing is
                // browsed and nothing is logged.
                LinkAnchor knownAnchor = SketchlinkManager.getInstance(project).getKnownAnchor(highlightedID);
                if (knownAnchor != null)
                    selectedMarkers.add(knownAnchor);
            }

            if (selectedMarkers.size() > 0) {

                PreviewHandler previewHandler = PreviewManager.getInstance(project).getPreviewHandler();

                //attempt to browse to the target of the marker
                Set<LocalLinkAnchor> localLinkAnchors = SketchlinkManager.getInstance(project).browseToLocalAnchorsLinkedTo(selectedMarkers, new RelativePoint(e), ((RemoteLinkAnchorS) sketchAnchor));
                // With zero or several linked local anchors, the preview content is left
                // unchanged.
                if (localLinkAnchors.size() == 1) {
                    //only go when unique
                    LocalLinkAnchor next = localLinkAnchors.iterator().next();
                    // An anchor that reports itself invalid is not opened, even when it is the
                    // only result.
                    if (next.isValid()) {
                        previewHandler.SetContentFromAnchor(next, ((RemoteLinkAnchorS) sketchAnchor).getPreviewItem());
                    }
                }
                // The logging request is sent whenever at least one marker resolved, whatever the
                // browse outcome.
                new LoggingRequestBuilder("local sketch browsing;").send(project);

            }
        }

        if (e.getButton() == MouseEvent.BUTTON3) {
            //open action menu

            if (!ActionManager.getInstance().isGroup("Sketchlink.SketchHighlightContext")) {
                Logger.getInstance(SketchEditMouseListener.class).warn("Expected Actiongroup for Sketchlink.SVGDeleteMarker, but received only normal action");
                return;
            }
            ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("Sketchlink.SketchHighlightContext");
            ActionPopupMenu actionPopupMenu = ActionManager.getInstance().createActionPopupMenu("unknown", group);
            actionPopupMenu.getComponent().show(svgPanelExt, e.getPoint().x, e.getPoint().y);

        }
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(@NotNull MouseEvent e) {
        //reset all ids and highlighted items
        Component component = e.getComponent();
        if (!(component instanceof SVGPanelExt))
            return;
        SVGPanelExt svgPanelExt = (SVGPanelExt) component;
        // Null is passed for both the point and the id set; mouseClicked treats a null set like an
        // empty one.
        svgPanelExt.highlightMarkerAtPoint(null);
        svgPanelExt.setHighlightedIDs(null);
    }

    @Override
    public void mouseDragged(MouseEvent e) {

    }

    @Override
    public void mouseMoved(@NotNull MouseEvent e) {

        if (!(e.getComponent() instanceof SVGPanelExt))
            return;
        SVGPanelExt svgPanelExt = (SVGPanelExt) e.getComponent();

        //get all shape-elements that are found at the position and get their identifiers
        List<ShapeElement> shapeElements = svgPanelExt.highlightMarkerAtPoint(e.getPoint());
        // The set is rebuilt on every move, replacing the previous highlight. Elements without an
        // id are skipped, and repeated ids collapse into one entry.
        Set<String> ids = new ConcurrentHashSet<>(shapeElements.size());
        for (ShapeElement element : shapeElements) {
            String id = element.getId();
            if (id != null)
                ids.add(id);
        }
        svgPanelExt.setHighlightedIDs(ids);


    }
}

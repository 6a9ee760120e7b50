/*
 * Turns mouse events on an SVGPanelExt preview into sketch edits. A left press locks an action at
 * the pointer, dragging feeds each new point to that action, and release or exit ends it; when
 * unlocking returns a shape id, a new marker is recorded for it under the sketch's anchor. Moving
 * the mouse updates the highlighted shape ids and picks a cursor for the action available at that
 * point. A double left click opens the annotation dialog for the current item, and a right click
 * shows the edit context menu. Each handler ignores events whose source is not an SVGPanelExt.
 */
package plg.ui.preview;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchMetadataTypeM;
import plg.sketchlinks.SketchlinkManager;
import plg.ui.preview.svgwrapper.SVGPanelExt;

/**
 * Mouse Listener for the Sketch-Editing-Mode (P=Preview)
 * Reacts to left and right mouse click on preview items
 *
 */
public class SketchEditMouseListener implements MouseListener, MouseMotionListener {
    @NotNull
    private final Project project;

    /**
     * create new {@link SketchEditMouseListener}
     *
     * @param project
     *         project
     */
    public SketchEditMouseListener(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent e) {
        SVGPanelExt panel;
        if ((panel = getPanel(e.getComponent())) == null)
            return;

        // The double-click branch runs before the right-button check and always returns, so it
        // never falls through to the popup menu, even when no anchor is found.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
            String currentID = panel.getSVGPreviewContainer().getCurrentID();
            if (currentID == null)
                return;
            LinkAnchor knownAnchor = SketchlinkManager.getInstance(project).getKnownAnchor(currentID);
            // Each of the two remote anchor types gets its matching dialog overload; any other
            // anchor type, or null for an unknown id, is ignored.
            if (knownAnchor instanceof RemoteLinkAnchorS)
                AnnotationEditDialog.createAndShow((RemoteLinkAnchorS) knownAnchor);
            else if (knownAnchor instanceof RemoteLinkAnchorM)
                AnnotationEditDialog.createAndShow((RemoteLinkAnchorM) knownAnchor);

            return;
        }
        if (e.getButton() != MouseEvent.BUTTON3)
            return;


        // createActionPopupMenu needs an ActionGroup, so the id is checked first; if it is not a
        // group, only a warning is logged and no menu appears.
        if (ActionManager.getInstance().isGroup("Sketchlink.SketchEditContext")) {
            ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("Sketchlink.SketchEditContext");
            ActionPopupMenu actionPopupMenu = ActionManager.getInstance().createActionPopupMenu("unknown", group);
            // The menu opens at the click point, given in panel coordinates.
            actionPopupMenu.getComponent().show(panel, e.getPoint().x, e.getPoint().y);
        } else {
            Logger.getInstance(SketchEditMouseListener.class).warn("Expected Actiongroup for Sketchlink.SVGDeleteMarker, but received only normal action");
        }
    }

    @Override
    public void mousePressed(@NotNull MouseEvent e) {
        SVGPanelExt panel;
        if ((panel = getPanel(e.getComponent())) == null)
            return;

        // Only the left button locks an action; the press point is where the later drag starts
        // from.
        if (e.getButton() == MouseEvent.BUTTON1)
            panel.lockAction(e.getPoint());
    }

    /**
     * Create new entry
     *
     * @param id
     *         id
     * @param panel
     *         panel
     */
    private void createNewEntry(@Nullable String id, @NotNull SVGPanelExt panel) {
        // unsetAction already filters out null ids, so this guard matters only for other callers.
        if (id == null)
            return;

        //is a new shape
        SketchMetadataTypeM meta = new SketchMetadataTypeM();
        // The new metadata is parented to the sketch currently shown in the panel.
        meta.setParentID(panel.getDiagramEx().getSketchID());
        meta.setAnnotation("Created with Sketchlink plugin");
        // A marker is created only when the sketch's own anchor is a RemoteLinkAnchorS; otherwise
        // the metadata built above is dropped and nothing is recorded.
        LinkAnchor knownAnchor = SketchlinkManager.getInstance(project).getKnownAnchor(panel.getDiagramEx().getSketchID());
        if (knownAnchor instanceof RemoteLinkAnchorS)
            SketchlinkManager.getInstance(project).createMarker(id, ((RemoteLinkAnchorS) knownAnchor), meta, true);
    }

    @Override
    public void mouseReleased(@NotNull MouseEvent e) {
        unsetAction(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(@NotNull MouseEvent e) {
        // Exit goes through the same unlock path as release.
        unsetAction(e);
    }

    /**
     * unlock action in panel
     *
     * @param e
     *         e
     */
    private void unsetAction(@NotNull MouseEvent e) {
        SVGPanelExt panel;
        if ((panel = getPanel(e.getComponent())) == null)
            return;

        // Only a left-button event unlocks. A non-null id from unlockAction names the shape the
        // finished action produced, and that shape gets a marker.
        if (e.getButton() == MouseEvent.BUTTON1) {
            //create metadata for it
            String id = panel.unlockAction();
            if (id != null)
                createNewEntry(id, panel);
        }
        // The cursor is reset for every button, so no move or resize cursor remains after the
        // gesture ends.
        panel.setCursor(Cursor.getDefaultCursor());

    }

    @Override
    public void mouseDragged(@NotNull MouseEvent e) {
        SVGPanelExt panel;
        if ((panel = getPanel(e.getComponent())) == null)
            return;

        // When no action is locked, for example a drag with another button, dragging only resets
        // the cursor.
        if (!panel.isActionLocked()) {
            panel.setCursor(Cursor.getDefaultCursor());
            return;
        }
        panel.action(e.getPoint());
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent e) {
        SVGPanelExt panel;
        if ((panel = getPanel(e.getComponent())) == null)
            return;

        List<String> targetIDs = panel.getShapeTargetIDsAtPoint(e.getPoint());
        Set<String> ids = new HashSet<>();

        // With more than one shape under the pointer, ids starting with "s-" are dropped, so other
        // shapes win. For example, ["s-1","m-2"] gives {"m-2"}, ["s-1","s-2"] gives an empty set,
        // and a single hit ["s-1"] is kept as {"s-1"}.
        if (targetIDs.size() > 1)
            for (String s : targetIDs) {
                if (!s.startsWith("s-"))
                    ids.add(s);
            }
        else {
            ids.addAll(targetIDs);
        }

        panel.setHighlightedIDs(ids);

        // Resize directions map to the matching compass resize cursors. ROTATE and CREATE share
        // the crosshair cursor, and NONE restores the default cursor.
        switch (panel.getActionForPoint(e.getPoint())) {
            case MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                break;
            case TOP_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                break;
            case LEFT_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                break;
            case RIGHT_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                break;
            case BOTTOM_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                break;
            case TOPLEFT_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                break;
            case TOPRIGHT_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                break;
            case BOTTOMLEFT_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                break;
            case BOTTOMRIGHT_MOVE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                break;
            case ROTATE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                break;
            case NONE:
                panel.setCursor(Cursor.getDefaultCursor());
                break;
            case CREATE:
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                break;
        }
    }

    /**
     * check that is {@link SVGPanelExt}
     *
     * @param component
     *         component
     * @return {@link SVGPanelExt}
     */
    @Nullable
    private SVGPanelExt getPanel(@NotNull Component component) {
        // Returning null lets every handler bail out with one check.
        if (component instanceof SVGPanelExt)
            return (SVGPanelExt) component;
        else
            return null;
    }
}

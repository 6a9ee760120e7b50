/*
 * Drives mouse editing of rectangle markers in an SVG diagram, working entirely in SVG
 * coordinates. Only shape elements whose id starts with "m-" can be edited, and a press on empty
 * space creates a new one. lockAction picks an action from where the point falls on a marker's
 * bounds, then stores the start bounds, the grab offset and the opposite corner that stays fixed.
 * Each later action call rebuilds the rectangle from that stored state and writes x, y, width and
 * height back to the element. unlockAction ends the gesture and clears the state, and action does
 * nothing unless a lock is held.
 */
package plg.ui.preview.svgwrapper;

import com.intellij.openapi.util.Pair;
import com.kitfox.svg.Rect;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.ShapeElement;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.tools.SVGTools;

public class SVGEditSupport {

    /**
     * Edge and corner values resize the marker from the matching side, MOVE translates it, CREATE
     * starts a new marker, and NONE means no gesture is active.
     */
    public enum SVGAction {
        MOVE,

        TOP_MOVE,

        LEFT_MOVE,

        RIGHT_MOVE,

        BOTTOM_MOVE,

        TOPLEFT_MOVE,

        TOPRIGHT_MOVE,

        BOTTOMLEFT_MOVE,

        BOTTOMRIGHT_MOVE,

        ROTATE,

        CREATE,

        NONE
    }

    @NotNull
    private final SVGPanelExt myPanel;

    @NotNull
    private SVGAction myLockedAction = SVGAction.NONE;

    @Nullable
    private ShapeElement myLockedShapeElement = null;

    /**
     * Bounds of the marker when the gesture started. action measures against these rather than the
     * element's current bounds, so each drag step starts from the original rectangle.
     */
    @Nullable
    private Rectangle myLockedStartBounds;

    /**
     * Distance from the grabbed edge or corner to the pressed point. It is subtracted from each
     * later point so the edge does not jump to the cursor.
     */
    private Point myOffsetPoint;
    /**
     * Corner that stays fixed while resizing. The new rectangle spans from it to the
     * offset-adjusted cursor point.
     */
    private Point myResizeOppositeCorner;

    public SVGEditSupport(@NotNull SVGPanelExt svgPanel) {
        this.myPanel = svgPanel;
    }

    @NotNull
    public SVGDiagramEx getDiagram() {
        return this.myPanel.getDiagramEx();
    }

    @Nullable
    private ShapeElement getSupportedShapeElementAt(@NotNull Point point) {
        List<ShapeElement> shapeElementsAt = getDiagram().getShapeElementsAt(point);


        // Returns the first element carrying the marker prefix, in the order the diagram lists
        // them, so unmarked shapes stacked at the same point are skipped.
        for (ShapeElement shapeElement : shapeElementsAt) {
            // only markers (ids prefixed with "m-") can be edited
            if (shapeElement.getId() != null && shapeElement.getId().startsWith("m-")) {
                return shapeElement;
            }
        }
        return null;
    }

    @Nullable
    public String unlockAction() {
        return unlockAction(null);
    }

    @Nullable
    public String unlockAction(@Nullable Point point) {
        String result = null;
        if (this.myLockedShapeElement == null) {
            return null;
        }
        // Only a gesture that created a marker decides here whether to keep it, because moves and
        // resizes were already written by action.
        if (this.myLockedAction == SVGAction.CREATE) {
            Rectangle bounds = SVGDiagramEx.getMarkerBounds(this.myLockedShapeElement);

            // newly created markers smaller than the minimum visual size are discarded
            Point p = this.myPanel.convertVisualPointToSVGPoint(new Point(15, 15));
            // The 15-pixel threshold is converted to SVG units so it means the same on-screen size
            // at any zoom. Both width and height must reach it, and only then is the diagram
            // marked edited and the new id returned.
            if (bounds.width >= p.x && bounds.height >= p.y) {
                getDiagram().setEdited();
                result = this.myLockedShapeElement.getId();
            } else {
                try {
                    // The undersized marker is removed again. A removal failure is swallowed, and
                    // null is still returned.
                    getDiagram().removeShapeElement(this.myLockedShapeElement, true);
                } catch (SVGElementException ignored) {
                }
            }
        }
        // State is cleared in every case so isActionLocked reports false afterwards.
        this.myLockedAction = SVGAction.NONE;
        this.myLockedShapeElement = null;
        this.myLockedStartBounds = null;
        this.myResizeOppositeCorner = null;
        return result;
    }

    @Nullable
    public Pair<SVGAction, ShapeElement> lockAction(@NotNull Point point) {
        // Any gesture still open is finished first, so a pending create is kept or discarded
        // before a new one starts.
        unlockAction(point);

        SVGAction action = getActionForPoint(point);

        ShapeElement shapeElement = getSupportedShapeElementAt(point);

        // Without an editable marker under the point, only CREATE proceeds. getActionForPoint
        // returns CREATE exactly when no marker is found, so the two lookups agree.
        if (action == SVGAction.NONE || (
                shapeElement == null && action != SVGAction.CREATE)) {
            return null;
        }
        if (action == SVGAction.CREATE && shapeElement == null) {
            String id = "m-" + UUID.randomUUID();
            // The new marker starts as a 2 by 2 rectangle at the press point. The CREATE branch
            // below anchors its top-left and drags the bottom-right: a press at (50,50) gives
            // offset (-2,-2) and anchor (50,50).
            this.myLockedShapeElement = getDiagram().addMarker(new Rect(), id, point.x, point.y, 2, 2);
            this.myLockedStartBounds = new Rectangle(point.x, point.y, 2, 2);
        } else {
            this.myLockedStartBounds = SVGDiagramEx.getMarkerBounds(shapeElement);
            this.myLockedShapeElement = shapeElement;
        }
        this.myLockedAction = action;
        switch (this.myLockedAction) {
            case TOPLEFT_MOVE:
            case LEFT_MOVE:
            case TOP_MOVE:
            case MOVE:
            case ROTATE:
                // For these actions the grab point is measured from the top-left corner, and the
                // bottom-right corner is the anchor.
                this.myOffsetPoint = new Point(point.x - this.myLockedStartBounds.x, point.y - this.myLockedStartBounds.y);
                this.myResizeOppositeCorner = new Point(this.myLockedStartBounds.x + this.myLockedStartBounds.width, this.myLockedStartBounds.y + this.myLockedStartBounds.height);
                break;
            case RIGHT_MOVE:
                // Example: bounds (10,20,30,40) pressed at (39,30) give offset (-1,10) and anchor
                // (10,60).
                this.myOffsetPoint = new Point(point.x - this.myLockedStartBounds.x - this.myLockedStartBounds.width, point.y - this.myLockedStartBounds.y);
                this.myResizeOppositeCorner = new Point(this.myLockedStartBounds.x, this.myLockedStartBounds.y + this.myLockedStartBounds.height);
                break;
            case BOTTOM_MOVE:
            case BOTTOMRIGHT_MOVE:
            case CREATE:
                this.myOffsetPoint = new Point(point.x - this.myLockedStartBounds.x - this.myLockedStartBounds.width, point.y - this.myLockedStartBounds.y - this.myLockedStartBounds.height);
                this.myResizeOppositeCorner = new Point(this.myLockedStartBounds.x, this.myLockedStartBounds.y);
                break;
            case BOTTOMLEFT_MOVE:
                this.myOffsetPoint = new Point(point.x - this.myLockedStartBounds.x, point.y - this.myLockedStartBounds.y - this.myLockedStartBounds.height);
                this.myResizeOppositeCorner = new Point(this.myLockedStartBounds.x + this.myLockedStartBounds.width, this.myLockedStartBounds.y);
                break;
            case TOPRIGHT_MOVE:
                this.myOffsetPoint = new Point(point.x - this.myLockedStartBounds.x - this.myLockedStartBounds.width, point.y - this.myLockedStartBounds.y);
                this.myResizeOppositeCorner = new Point(this.myLockedStartBounds.x, this.myLockedStartBounds.y + this.myLockedStartBounds.height);
        }

        return new Pair(this.myLockedAction, this.myLockedShapeElement);
    }

    public boolean isActionLocked() {
        // All three must hold. unlockAction resets the action and the element, which is enough to
        // make this false.
        return (this.myOffsetPoint != null && this.myLockedShapeElement != null && this.myLockedAction != SVGAction.NONE);
    }

    public void action(@NotNull Point currentPoint) {
        if (!isActionLocked() || this.myLockedShapeElement == null || this.myLockedStartBounds == null) {
            return;
        }
        // Continuing the RIGHT_MOVE example, the cursor at (50,35) becomes (51,25).
        Point usePoint = new Point(currentPoint.x - this.myOffsetPoint.x, currentPoint.y - this.myOffsetPoint.y);


        Rectangle oldBounds = this.myLockedStartBounds;
        // Taking min and abs lets a drag cross the anchor: the rectangle flips instead of getting
        // a negative size. In the example this yields (10,25,41,35).
        int x = Math.min(this.myResizeOppositeCorner.x, usePoint.x);
        int y = Math.min(this.myResizeOppositeCorner.y, usePoint.y);
        int width = Math.abs(this.myResizeOppositeCorner.x - usePoint.x);
        int height = Math.abs(this.myResizeOppositeCorner.y - usePoint.y);
        switch (this.myLockedAction) {
            // MOVE ignores the anchor and keeps the original size, placing the top-left corner at
            // the adjusted point.
            case MOVE:
                x = usePoint.x;
                y = usePoint.y;
                height = oldBounds.height;
                width = oldBounds.width;
                break;
            // Side handles keep the other axis from the start bounds, so the example ends as
            // (10,20,41,40).
            case LEFT_MOVE:
            case RIGHT_MOVE:
                y = oldBounds.y;
                height = oldBounds.height;
                break;
            case TOP_MOVE:
            case BOTTOM_MOVE:
                x = oldBounds.x;
                width = oldBounds.width;
                break;
        }
        // keep the marker inside the diagram
        Dimension diagramSize = getDiagram().getSize();
        // A negative left edge snaps to 0. Otherwise a right edge at or past the diagram edge
        // pushes x back, e.g. diagram width 100, x 80 and marker width 30 give x 70. The size
        // itself is never reduced.
        x = (x < 0) ? 0 : (((x + width) < diagramSize.width) ? x : (diagramSize.width - width));
        y = (y < 0) ? 0 : (((y + height) < diagramSize.height) ? y : (diagramSize.height - height));

        // Values are written as strings into the element's attributes, and SVGPanelExt.action
        // calls updateTime after this to refresh the drawing.
        SVGTools.setDataOf(this.myLockedShapeElement, SVGTools.SVGData.X, String.valueOf(x));
        SVGTools.setDataOf(this.myLockedShapeElement, SVGTools.SVGData.Y, String.valueOf(y));
        SVGTools.setDataOf(this.myLockedShapeElement, SVGTools.SVGData.WIDTH, String.valueOf(width));
        SVGTools.setDataOf(this.myLockedShapeElement, SVGTools.SVGData.HEIGHT, String.valueOf(height));
    }

    @NotNull
    public SVGAction getActionForPoint(@NotNull Point point) {
        ShapeElement shapeElement = getSupportedShapeElementAt(point);
        if (shapeElement == null) {

            return SVGAction.CREATE;
        }
        // A grab band of 7 visual pixels, converted to SVG units, decides which edge or corner was
        // hit.
        Point defaultDistances = this.myPanel.convertVisualPointToSVGPoint(new Point(7, 7));

        Rectangle markerBounds = SVGDiagramEx.getMarkerBounds(shapeElement);
        int x_distance = defaultDistances.x;
        // On a marker narrower than twice the band, the band shrinks to half the width so the left
        // and right bands cannot overlap. For example, band 7 on width 10 becomes 5.
        x_distance = ((x_distance * 2) > markerBounds.width) ? (markerBounds.width / 2) : x_distance;
        int y_distance = defaultDistances.y;
        y_distance = ((y_distance * 2) > markerBounds.height) ? (markerBounds.height / 2) : y_distance;
        // units digit: column (1 left, 2 middle, 3 right); tens digit: row (1 top, 2 middle, 3 bottom)
        int choice;
        if (point.x < markerBounds.x + x_distance) {
            choice = 1;
        } else if (point.x > markerBounds.x + markerBounds.width - x_distance) {
            choice = 3;
        } else {
            choice = 2;
        }
        if (point.y < markerBounds.y + y_distance) {
            choice += 10;
        } else if (point.y > markerBounds.y + markerBounds.height - y_distance) {
            choice += 30;
        } else {
            choice += 20;
        }
        SVGAction result;
        // Example: bounds (0,0,10,10) with band 5 and point (2,8) give column 1 and row 3, so 31
        // selects BOTTOMLEFT_MOVE. Each of the nine combinations has its own case.
        switch (choice) {
            case 11:
                result = SVGAction.TOPLEFT_MOVE;
                break;
            case 21:
                result = SVGAction.LEFT_MOVE;
                break;
            case 13:
                result = SVGAction.TOPRIGHT_MOVE;
                break;
            case 23:
                result = SVGAction.RIGHT_MOVE;
                break;
            case 31:
                result = SVGAction.BOTTOMLEFT_MOVE;
                break;
            case 33:
                result = SVGAction.BOTTOMRIGHT_MOVE;
                break;
            case 22:
                result = SVGAction.MOVE;
                break;
            case 32:
                result = SVGAction.BOTTOM_MOVE;
                break;
            case 12:
                result = SVGAction.TOP_MOVE;
                break;
            default:
                result = SVGAction.NONE;
                break;
        }
        return result;
    }
}

/*
 * Swing panel that renders an SVG diagram and turns component pixel coordinates into SVG
 * coordinates for editing and hit-testing. Point-taking methods record the point as the last
 * in-bounds position, convert it with convertVisualPointToSVGPoint, and pass it to the diagram or
 * to the SVGEditSupport this panel owns. After edits, updateTime refreshes the diagram and
 * repaints. Changes to the highlighted ids and to the diagram are announced as property change
 * events, and getData lets the platform's data context find this panel through DATA_KEY.
 */
package plg.ui.preview.svgwrapper;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.util.Pair;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.ShapeElement;
import com.kitfox.svg.app.beans.SVGPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SVGPanelExt
        extends SVGPanel implements DataProvider {

    public static final DataKey<SVGPanelExt> DATA_KEY = DataKey.create("sketchlink.svgPanel");


    /**
     * Property names under which listeners hear highlight and diagram changes. The setters below
     * fire the same names as literal strings.
     */
    @NonNls
    public static final String HIGHLIGHTED_IDS_Property = "highlighted_ids";

    @NonNls
    public static final String SVGDIAGRAM_EX_Property = "svgdiagram_ex";

    @NotNull
    private final SVGEditSupport myEditSupport;

    private SVGDiagramEx myDiagramEx;

    @Nullable
    private Set<String> myHighlightedIDs;

    /**
     * Most recent point that fell inside the panel's bounds, in component pixels. It starts at the
     * origin.
     */
    private Point lastPoint;

    private SVGPreviewContainer myPreviewContainer;

    public SVGPanelExt() {
        setAntiAlias(true);
        setAutosize(AUTOSIZE_BESTFIT);
        myEditSupport = new SVGEditSupport(this);
        this.lastPoint = new Point(0, 0);
    }

    @NotNull
    public Point getLastPoint() {
        return this.lastPoint;
    }

    public void setLastPoint(@NotNull Point point) {
        // Points outside the component are ignored, so a drag leaving the panel keeps the last
        // inside position.
        if (contains(point)) {
            this.lastPoint = point;
        }
    }

    @NotNull
    public SVGEditSupport.SVGAction getActionForPoint(@NotNull Point point) {
        setLastPoint(point);
        return this.myEditSupport.getActionForPoint(convertVisualPointToSVGPoint(point));
    }

    @Nullable
    public String unlockAction() {
        String createdId = this.myEditSupport.unlockAction();
        // The diagram is refreshed and repainted even when nothing was locked. The created
        // marker's id, or null, is passed on.
        updateTime();
        return createdId;
    }

    @Nullable
    public Pair<SVGEditSupport.SVGAction, ShapeElement> lockAction(@NotNull Point point) {
        setLastPoint(point);
        return this.myEditSupport.lockAction(convertVisualPointToSVGPoint(point));
    }

    public void action(@NotNull Point point) {
        setLastPoint(point);
        // Dragging outside the panel ends the gesture instead of applying the move, which keeps or
        // discards a marker being created.
        if (!contains(point)) {
            unlockAction();
            return;
        }
        this.myEditSupport.action(convertVisualPointToSVGPoint(point));
        updateTime();
    }


    @Nullable
    public Set<String> getHighlightedIDs() {
        return this.myHighlightedIDs;
    }

    public void setHighlightedIDs(@Nullable Set<String> newValue) {
        // The identity test covers two nulls, and equal sets fire no event.
        if (this.myHighlightedIDs == newValue || (this.myHighlightedIDs != null && this.myHighlightedIDs.equals(newValue))) {
            return;
        }
        Set<String> oldVal = this.myHighlightedIDs;
        this.myHighlightedIDs = newValue;
        firePropertyChange("highlighted_ids", oldVal, newValue);
    }


    public SVGDiagramEx getDiagramEx() {
        return this.myDiagramEx;
    }

    public void setDiagramEx(@NotNull SVGDiagramEx diagramEx) {
        if (diagramEx == this.myDiagramEx) {
            return;
        }
        SVGDiagramEx oldVal = this.myDiagramEx;
        this.myDiagramEx = diagramEx;
        // Pointing the base panel at the diagram's universe and URI makes it render this diagram.
        // The event fires only after both are set.
        setSvgUniverse(diagramEx.getUniverse());
        setSvgURI(diagramEx.getXMLBase());
        firePropertyChange("svgdiagram_ex", oldVal, this.myDiagramEx);
    }

    @Nullable
    @Contract("null -> null")
    public Point convertVisualPointToSVGPoint(@Nullable Point point) {
        if (point == null) {
            return null;
        }
        Pair<Float, Float> xyScalingFactors = getXYScalingFactors();
        float dx = xyScalingFactors.first.floatValue();
        float dy = xyScalingFactors.second.floatValue();
        Point p = new Point(point);
        int autosize = getAutosize();
        if (AUTOSIZE_BESTFIT == autosize || AUTOSIZE_HORIZ == autosize || AUTOSIZE_VERT == autosize) {
            // aspect-preserving modes use the larger factor for both axes
            if (dx < dy) {
                // Example: a 200x100 diagram on a 100x100 panel gives dx 2 and dy 1, so the point
                // (50,25) becomes (100,50).
                p.x = Math.round(p.x * dy);
                p.y = Math.round(p.y * dy);
            } else {
                p.x = Math.round(p.x * dx);
                p.y = Math.round(p.y * dx);
            }
        } else if (autosize == AUTOSIZE_STRETCH) {
            p.x = Math.round(p.x * dx);
            p.y = Math.round(p.y * dy);
        }
        return p;
    }


    @NotNull
    @Contract("null -> null")
    public List<ShapeElement> highlightMarkerAtPoint(@Nullable Point point) {
        if (point != null) {
            setLastPoint(point);
        }
        Point p = convertVisualPointToSVGPoint(point);
        List<ShapeElement> result = new ArrayList<>(3);
        // The diagram fills the list and reports whether the highlight changed, and the panel
        // repaints only then. A null point reaches the diagram as null.
        if (getDiagramEx().highlightMarkerAtPoint(p, result)) {
            repaint();
        }
        return result;
    }

    @NotNull
    public List<ShapeElement> getShapeElementsAt(@NotNull Point point) {
        setLastPoint(point);
        return getDiagramEx().getShapeElementsAt(convertVisualPointToSVGPoint(point));
    }

    @NotNull
    public List<String> getShapeElementIDsAt(@NotNull Point point) {
        setLastPoint(point);
        return getDiagramEx().getShapeElementsIDsAt(convertVisualPointToSVGPoint(point));
    }

    @NotNull
    public List<SVGElement> getElementsAt(@NotNull Point point) {
        setLastPoint(point);
        Point p = convertVisualPointToSVGPoint(point);
        return getDiagramEx().getElementsAt(p);
    }

    private void outputSizeOf(@NotNull ShapeElement shapeElement) {
        // Scales presentation attributes by the SVG width and height, then prints left, top, right
        // and bottom to standard output.
        float x = (shapeElement.getPresAbsolute("x").getFloatValue() * getSVGWidth());
        float y = (shapeElement.getPresAbsolute("y").getFloatValue() * getSVGHeight());
        float width = (shapeElement.getPresAbsolute("width").getFloatValue() * getSVGWidth());
        float height = (shapeElement.getPresAbsolute("height").getFloatValue() * getSVGHeight());
        System.out.println(x + " " + y + " " + (width + x) + " " + (height + y));
    }

    @NotNull
    public List<String> getShapeTargetIDsAtPoint(@NotNull Point point) {
        setLastPoint(point);
        List<String> result = new ArrayList<>(3);

        // getElementsAt records and converts the point itself. Only shape elements with a
        // non-blank id are kept, in the order the diagram returns them.
        List<SVGElement> elementsAt = getElementsAt(point);
        for (SVGElement element : elementsAt) {

            if (element instanceof ShapeElement) {
                String id = element.getId();
                if (id != null && !id.trim().isEmpty()) {

                    result.add(id);
                }
            }
        }
        return result;
    }

    public int setHorizontalStretch(int width) {
        // Keeps the diagram's aspect ratio: for a 200x100 diagram and width 300, the ratio 0.5
        // gives 150 plus one, so 151. That height is both applied and returned.
        float ratio = 1.0F * this.myDiagramEx.getSize().height / this.myDiagramEx.getSize().width;
        int height = Math.round(ratio * width) + 1;
        Dimension dimension = new Dimension(width, height);
        setPreferredSize(dimension);
        setSize(dimension);
        return height;
    }


    public void updateTime() {
        getDiagramEx().updateTime();
        repaint();
    }

    @NotNull
    public Pair<Float, Float> getXYScalingFactors() {
        Dimension size = getDiagramEx().getSize();
        // These are ratios of diagram size to component size, in SVG units per pixel. On a
        // zero-sized panel the float division yields infinity or NaN rather than throwing.
        float dx = 1.0F * size.width / getWidth();
        float dy = 1.0F * size.height / getHeight();
        return new Pair(Float.valueOf(dx), Float.valueOf(dy));
    }

    public boolean isActionLocked() {
        return this.myEditSupport.isActionLocked();
    }

    @Nullable
    public Object getData(@NonNls String dataId) {
        // Only DATA_KEY is answered, with this panel. Any other key gets null.
        if (DATA_KEY.is(dataId))
            return this;
        return null;
    }

    public SVGPreviewContainer getSVGPreviewContainer() {
        return myPreviewContainer;
    }

    public void setSVGPreviewContainer(SVGPreviewContainer previewContainer) {
        this.myPreviewContainer = previewContainer;
    }
}

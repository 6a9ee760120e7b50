/*
 * Swing component that draws one overlay element's icon over an IntelliJ editor and keeps it at
 * the element's document offset. The constructor copies the element's transfer handler, drag
 * gesture listener, mouse listeners and cursor onto the component. A property change listener then
 * swaps those listeners, or hides and disables the component when the element becomes invalid.
 * Sizing, placement and drawing go through an OverlayElementCustomDrawable, either the element
 * itself or a default inner drawable that scales the icon to the line height and damps far
 * location jumps. Each paint recomputes location and size first, and an element found invalid is
 * unregistered through the project's overlay manager or the container.
 */
package plg.overlay;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.ex.FoldingListener;
import com.intellij.openapi.editor.impl.FoldingModelImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OverlayComponent extends JComponent implements Disposable,
        DataProvider {

    /**
     * Key under which getData hands out this component itself.
     */
    public static final DataKey<OverlayComponent> DATA_KEY = DataKey.create("sketchlink.overlayComponent");

    @NotNull
    private final OverlayElement myOverlayElement;
    @Nullable
    private final PropertyChangeListener propertyChangeListener;
    @NotNull
    private final DragSource dragSource;
    @NotNull
    private final OverlayContainer overlayContainer;
    @NotNull
    private final FoldingListener foldingListener;
    /**
     * Strategy for sizing, placing and painting: the element itself if it implements
     * OverlayElementCustomDrawable, otherwise the default inner drawable.
     */
    private final OverlayElementCustomDrawable overlayDrawing;
    /**
     * Null when the element supplies no drag gesture listener; equals and hashCode handle that
     * case.
     */
    private DragGestureRecognizer defaultDragGestureRecognizer;

    protected OverlayComponent(@NotNull OverlayElement overlayElement,
                               @NotNull OverlayContainer overlayContainer) {
        this.overlayContainer = overlayContainer;
        this.myOverlayElement = overlayElement;
        if (overlayElement instanceof OverlayElementCustomDrawable) {
            this.overlayDrawing = (OverlayElementCustomDrawable) overlayElement;
        }
        else {
            // Default drawable: moves shorter than 101 pixels are applied at once, while farther
            // jumps are applied only after more than 2 successive skips to the same target.
            this.overlayDrawing = new MyDefaultOverlayElementDrawable(101, 2);
        }

        // Kept in a field so dispose can detach it from the element.
        propertyChangeListener = createPropertyChangeListener(this);
        myOverlayElement.addPropertyChangeListener(propertyChangeListener);

        final TransferHandler transferHandler =
                overlayElement.getTransferHandler();
        if (transferHandler != null) {
            setTransferHandler(transferHandler);
        }

        final DragGestureListener dragGestureListener =
                overlayElement.getDragGestureListener();
        // Created in every case, but a recognizer exists only when the element supplies a drag
        // gesture listener, and it offers reference drags.
        dragSource = new DragSource();
        if (dragGestureListener != null) {
            defaultDragGestureRecognizer =
                    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_REFERENCE,
                            dragGestureListener);
        }

        final MouseListener mouseListener = overlayElement.getMouseListener();
        if (mouseListener != null) {
            addMouseListener(mouseListener);
        }

        final MouseMotionListener mouseMotionListener =
                overlayElement.getMouseMotionListener();
        if (mouseMotionListener != null) {
            addMouseMotionListener(mouseMotionListener);
        }
        // Size and place the component before it is first shown, so its bounds match the element's
        // offset.
        overlayDrawing.updateLocationAndSize(this);
        setCursor(overlayElement.getMouseCursor());

        // Only a fold whose range strictly contains the offset changes visibility; other folds
        // leave it alone, so a component hidden by one fold stays hidden until that fold expands.
        foldingListener = new FoldingListener() {
            @Override
            public void onFoldRegionStateChange(@NotNull FoldRegion foldRegion) {
                final OverlayElement overlayElement = getOverlayElement();
                final int offset = overlayElement.getOffset(foldRegion.getEditor());
                // Hide or show the overlay when its offset lies strictly
                // inside the fold region.
                if (foldRegion.getStartOffset() < offset &&
                        offset < foldRegion.getEndOffset()) {
                    setVisible(foldRegion.isExpanded());
                }
            }

            @Override
            public void onFoldProcessingEnd() {
            }
        };
        // Registration must follow the assignment of foldingListener above, since it passes that
        // field to the folding model.
        registerFoldingListener();
    }

    @NotNull
    public OverlayElement getOverlayElement() {
        return myOverlayElement;
    }

    /**
     * Registers only while the component is enabled and only on FoldingModelImpl, whose
     * addListener takes this component as parent disposable, so the listener is dropped when the
     * component is disposed; other folding models get no listener.
     */
    private void registerFoldingListener() {
        final Editor editor = overlayContainer.getEditor();
        if (!isEnabled()) {
            return;
        }

        final FoldingModel foldingModel = editor.getFoldingModel();
        if (foldingModel instanceof FoldingModelImpl) {
            ((FoldingModelImpl) foldingModel).addListener(foldingListener, this);
        }
    }

    /**
     * Compares every field. Each component builds its own anonymous folding listener, which keeps
     * Object identity equality, so two distinct components never compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final OverlayComponent that = (OverlayComponent) o;

        if (defaultDragGestureRecognizer != null ?
                !defaultDragGestureRecognizer.equals(that.defaultDragGestureRecognizer) :
                that.defaultDragGestureRecognizer != null)
            return false;
        if (dragSource != null ? !dragSource.equals(that.dragSource) :
                that.dragSource != null)
            return false;
        if (!foldingListener.equals(that.foldingListener)) return false;
        if (!myOverlayElement.equals(that.myOverlayElement)) return false;
        if (!overlayContainer.equals(that.overlayContainer)) return false;
        if (!overlayDrawing.equals(that.overlayDrawing)) return false;

        return true;
    }

    /**
     * Mixes the same fields as equals with the usual 31 multiplier, so equal components hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = myOverlayElement.hashCode();
        result = 31 * result + (dragSource != null ? dragSource.hashCode() : 0);
        result = 31 * result + overlayContainer.hashCode();
        result = 31 * result + foldingListener.hashCode();
        result = 31 * result + (defaultDragGestureRecognizer != null ?
                defaultDragGestureRecognizer.hashCode() : 0);
        result = 31 * result + overlayDrawing.hashCode();
        return result;
    }

    /**
     * Each property name is checked independently and unknown names are ignored; the component is
     * passed in explicitly and used for every call.
     */
    @NotNull
    private PropertyChangeListener createPropertyChangeListener(
            @NotNull final OverlayComponent myself) {
        return new PropertyChangeListener() {
            @Override
            public void propertyChange(@NotNull final PropertyChangeEvent evt) {
                if ("transferHandler".equals(evt.getPropertyName())) {
                    myself.setTransferHandler((TransferHandler) evt.getNewValue());
                }
                if ("mouseListener".equals(evt.getPropertyName())) {
                    // The old listener is removed before the new one is added, so a replacement
                    // never leaves both attached; a null on either side skips that step.
                    final MouseListener oldValue = (MouseListener) evt.getOldValue();
                    final MouseListener newValue = (MouseListener) evt.getNewValue();
                    if (oldValue != null) {
                        myself.removeMouseListener(oldValue);
                    }
                    if (newValue != null) {
                        myself.addMouseListener(newValue);
                    }
                }
                if ("mouseMotionListener".equals(evt.getPropertyName())) {
                    final MouseMotionListener oldValue =
                            (MouseMotionListener) evt.getOldValue();
                    final MouseMotionListener newValue =
                            (MouseMotionListener) evt.getNewValue();
                    if (oldValue != null) {
                        myself.removeMouseMotionListener(oldValue);
                    }
                    if (newValue != null) {
                        myself.addMouseMotionListener(newValue);
                    }
                }
                // A missing or invalidated anchor element hides and disables the component; a
                // valid new element does not show it again.
                if ("positionalElement".equals(evt.getPropertyName())) {
                    PsiElement psiElement = (PsiElement) evt.getNewValue();
                    if (psiElement == null || !psiElement.isValid()) {
                        myself.setVisible(false);
                        myself.setEnabled(false);
                    }
                }
                // Only a false value acts; becoming valid again leaves the component hidden and
                // disabled.
                if ("valid".equals(evt.getPropertyName())) {
                    Boolean state = (Boolean) evt.getNewValue();
                    if (!state) {
                        myself.setVisible(false);
                        myself.setEnabled(false);
                    }
                }
            }
        };
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        super.paintComponent(graphics);
        // Location and size are refreshed on every paint, so the icon follows the element's
        // current offset and the editor's line height.
        updateLocationAndSize();
        // Invalid elements are removed instead of drawn.
        if (!getOverlayElement().isValid()) {
            unregisterOverlayElement();
            return;
        }
        overlayDrawing.paintComponent(this, graphics);
    }

    @Override
    @Nullable
    public Object getData(@NonNls String identifier) {
        if (DATA_KEY.getName().equals(identifier)) {
            return this;
        }
        if (OverlayElement.OVERLAY_ELEMENT_DATA_KEY.getName().equals(identifier)) {
            return myOverlayElement;
        }
        return getOverlayElement().getData(identifier);
    }

    @Override
    public void dispose() {
        System.out.println("plg.overlay.OverlayComponent disposed");
        for (MouseListener mouseListener : getMouseListeners()) {
            removeMouseListener(mouseListener);
        }
        for (MouseMotionListener mouseMotionListener : getMouseMotionListeners()) {
            removeMouseMotionListener(mouseMotionListener);
        }
        if (propertyChangeListener != null) {
            myOverlayElement.removePropertyChangeListener(propertyChangeListener);
        }

        setEnabled(false);
        setVisible(false);
    }

    /**
     * Marks the element invalid and hides the component first, then removes the element: through
     * the project's SketchlinkOverlayManager with the editor's PSI file when both exist, otherwise
     * directly from the container.
     */
    private void unregisterOverlayElement() {
        myOverlayElement.setValid(false);
        setVisible(false);
        setEnabled(false);
        final Project project = overlayContainer.getEditor().getProject();
        if (project == null) {
            overlayContainer.removeOverlayElement(getOverlayElement());
            return;
        }
        PsiFile psiFile =
                PsiDocumentManager.getInstance(project).
                        getPsiFile(overlayContainer.getEditor().getDocument());
        if (psiFile == null) {
            overlayContainer.removeOverlayElement(getOverlayElement());
            return;
        }
        SketchlinkOverlayManager.getInstance(project).removeItem(getOverlayElement(),
                psiFile);
    }

    public void updateLocationAndSize() {
        overlayDrawing.updateLocationAndSize(this);
    }

    /**
     * Default drawable that scales the element's icon to the editor line height, hides or crops it
     * when the caret is inside it, and damps far location jumps.
     */
    private class MyDefaultOverlayElementDrawable
            implements OverlayElementCustomDrawable {
        /**
         * Last ratio of line height to 17, reused by paintComponent to work out how many source
         * pixels to crop.
         */
        private float scale = 1.0f;
        /**
         * Target computed on the previous setLocation call, used to tell whether a far jump keeps
         * aiming at the same point.
         */
        private Point lastUpdateLocation = new Point(0, 0);
        /**
         * Count of successive far moves not applied; reset whenever a move is applied or the
         * component already sits at its target.
         */
        int skippedLocationUpdates = 0;
        private final int skipIfDistanceGreaterAs;
        private final int maxNumberOfSkips;

        /**
         * @param skipLocationPixelThreshold  distance in pixels from which a
         *                                    location update may be skipped
         * @param maxSuccessiveThresholdSkip  number of successive skips
         *                                    allowed for the same target
         *                                    location
         */
        public MyDefaultOverlayElementDrawable(final int skipLocationPixelThreshold,
                                               final int maxSuccessiveThresholdSkip) {
            // Stored squared so it compares directly with getDistanceSQR: 101 pixels becomes
            // 10201.
            skipIfDistanceGreaterAs =
                    skipLocationPixelThreshold * skipLocationPixelThreshold;
            maxNumberOfSkips = maxSuccessiveThresholdSkip;
        }

        @Override
        public void updateLocationAndSize(@NotNull final OverlayComponent component) {
            // Size goes first because setLocation's right-edge check uses the new width.
            scale = setSize(component);
            setLocation(component);
        }

        @Override
        public void paintComponent(@NotNull final OverlayComponent component,
                                   @NotNull final Graphics graphics) {
            // Hidden or disabled components draw nothing.
            if (!component.isEnabled() || !component.isVisible()) {
                return; // do not process graphic if something wrong
            }

            PsiElement positionalElement = component.getOverlayElement().getPositionalElement();
            if (positionalElement == null) {
                // Marking the element invalid lets the next paint unregister it.
                OverlayComponent.this.getOverlayElement().setValid(false);
                return; // do not process graphic if something wrong
            }

            // When the caret sits inside the icon, the icon is drawn only while the caret is on
            // its first covered column, shifted 2 pixels right with the matching source strip cut
            // off; at any other caret column inside it nothing is drawn.
            if (isCursorBeneathIcon(component)) {
                if (isCursorAtIconStart(component)) {
                    final ImageIcon imageIcon =
                            component.getOverlayElement().getImageIcon();
                    // Converts the 2 destination pixels into source pixels: at scale 2 (line
                    // height 34) startX is 1, and at scale 1 it is 2; a zero scale uses 0.
                    final int startX = scale > 0 ? Math.round(2 / scale) : 0;

                    graphics.drawImage(imageIcon.getImage(), 2, 0, getWidth(),
                            getHeight(),
                            startX, 0, imageIcon.getIconWidth(),
                            imageIcon.getIconHeight(), component);
                }
            }
            else {
                // Caret elsewhere: the full icon is stretched to the component size.
                final ImageIcon imageIcon = getOverlayElement().getImageIcon();
                graphics.drawImage(imageIcon.getImage(), 0, 0, getWidth(),
                        getHeight(), component);
            }
        }

        /**
         * The size always fits the line height
         */
        private float setSize(@NotNull final OverlayComponent component) {
            // Scales the preferred image size by lineHeight/17, so the icon has its preferred size
            // at a line height of 17. For example, lineHeight 34 turns a 16x16 image into 32x32,
            // and lineHeight 20 gives round(18.82) = 19 pixels square.
            final Editor editor = component.overlayContainer.getEditor();
            final int lineHeight = editor.getLineHeight();
            final Dimension preferredImageSize =
                    getOverlayElement().getPreferredImageSize();
            final float scaleX = 1.0f * lineHeight / 17;

            final int width = Math.round(scaleX * preferredImageSize.width);
            final int height = Math.round(scaleX * preferredImageSize.height);
            component.setSize(width, height);
            return scaleX;
        }

        /**
         * True only when the caret's cell lies inside the bounds but the cell one column to the
         * left does not, meaning the caret is on the icon's first column. At column 0 both points
         * coincide, so the result is always false there.
         */
        private boolean isCursorAtIconStart(
                @NotNull final OverlayComponent component) {
            final Editor editor = component.overlayContainer.getEditor();
            final CaretModel caretModel = editor.getCaretModel();
            final VisualPosition caretVisualPosition =
                    caretModel.getVisualPosition();
            final Point caretPoint =
                    editor.visualPositionToXY(caretVisualPosition);
            // Moves the point one pixel inside the caret's cell, so the containment test checks
            // the cell rather than its top-left corner.
            caretPoint.x += 1;
            caretPoint.y += 1;

            final VisualPosition leftVisualPosition = new VisualPosition(caretVisualPosition.line,
                    caretVisualPosition.column > 0 ?
                            caretVisualPosition.column - 1 : caretVisualPosition.column);
            final Point leftPoint = editor.visualPositionToXY(leftVisualPosition);
            leftPoint.x += 1;
            leftPoint.y += 1;

            if (!component.getBounds().contains(leftPoint)) {
                if (component.getBounds().contains(caretPoint)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isCursorBeneathIcon(
                @NotNull final OverlayComponent component) {
            final Editor editor = component.overlayContainer.getEditor();
            final CaretModel caretModel = editor.getCaretModel();
            final VisualPosition caretVisualPosition =
                    caretModel.getVisualPosition();
            final Point caretPoint =
                    editor.visualPositionToXY(caretVisualPosition);
            caretPoint.x += 1;
            caretPoint.y += 1;

            return component.getBounds().contains(caretPoint);
        }

        void setLocation(@NotNull OverlayComponent component) {
            // Invalid elements keep their last location; paintComponent removes them.
            if (!getOverlayElement().isValid()) {
                return;
            }

            final Editor editor = component.overlayContainer.getEditor();
            final ImageIcon imageIcon = getOverlayElement().getImageIcon();

            final int offset = getOverlayElement().getOffset(editor);
            final Document document = editor.getDocument();
            // An offset equal to the text length is allowed as the position after the last
            // character; anything outside 0..length aborts, with the element named in the message.
            if (offset < 0 || document.getTextLength() < offset) {
                throw new IndexOutOfBoundsException(
                        getOverlayElement().getClass().getName() +
                                "#getOffset returned an offset outside of the length of the document." +
                                "\n\tReturned offset: " + offset +
                                " for document length: " +
                                document.getTextLength() + " of: " + document +
                                "\n\tProblematic OverlayElement implementation: " + getOverlayElement() +
                                " (isValid() returns " +
                                getOverlayElement().isValid() + ") "
                );
            }

            final VisualPosition visualPosition =
                    editor.offsetToVisualPosition(offset);
            final Point point = editor.visualPositionToXY(visualPosition);

            // to position the left-upper corner at the start of the symbol
            final int additionalVisualOffset =
                    getOverlayElement().getIconAlignment().getAdditionalVisualOffset(
                            imageIcon.getIconWidth());
            point.x = point.x + additionalVisualOffset;
            // Negative x is clamped to the left edge. A right edge past the container width skips
            // the update entirely instead, leaving the location, skip counter and
            // lastUpdateLocation unchanged.
            if (point.x < 0) {
                point.x = 0;
            }
            else {
                if (point.x + getWidth() > component.overlayContainer.getCurrentContainerSize().width) {
                    return; // do not process graphic if something wrong
                }
            }

            Point componentLocation = getLocation();
            if (!componentLocation.equals(point)) {
                int distanceSQR = getDistanceSQR(componentLocation, point);
                // With 101 and 2, a 200 pixel jump (40000 squared) to a fixed target is skipped on
                // three calls, moving the counter from 1 to 3, and applied on the fourth since 3 >
                // 2. If the target keeps changing, the jump is applied once the counter exceeds
                // 12, on the fourteenth call.
                if (distanceSQR < skipIfDistanceGreaterAs || point.equals(lastUpdateLocation) && skippedLocationUpdates > maxNumberOfSkips || skippedLocationUpdates > maxNumberOfSkips + 10) {
                    // far jumps are applied only after a few successive skips
                    skippedLocationUpdates = 0;
                    component.setLocation(point);
                }
                else {
                    skippedLocationUpdates++;
                }
            }
            else {
                // Already at the target, so there is nothing to move and the skip streak ends.
                skippedLocationUpdates = 0;
            }

            // Recorded even when the move was skipped, so the next call can recognise the same
            // target.
            lastUpdateLocation = point;
        }

        /**
         * Squared Euclidean distance, which avoids a square root; for example, (0,0) to (3,4)
         * gives 25.
         */
        private int getDistanceSQR(@NotNull Point point1,
                                   @NotNull Point point2) {
            int xDiff = point1.x - point2.x;
            int yDiff = point1.y - point2.y;
            return xDiff * xDiff + yDiff * yDiff;
        }
    }
}

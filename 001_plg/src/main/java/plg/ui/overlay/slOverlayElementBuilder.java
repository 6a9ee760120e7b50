package plg.ui.overlay;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocTag;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.jetbrains.annotations.NotNull;

import plg.overlay.IconAlignment;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import plg.ui.preview.PreviewManager;

/**
 * Builds one SketchlinkOverlayElementImpl wired to an anchor for drag, drop, hover highlight and
 * clicks; build returns that instance.
 */
public class slOverlayElementBuilder {

    private SketchlinkOverlayElementImpl myOverlayElement;

    /**
     * This constructor creates a new Instance of an {@link SketchlinkOverlayElementImpl} and appends the feedback functions directly.
     *
     * @param highlightAnchor We need the anchor that we want to highlight when the user hovers over the overlayelement
     * @param positionElement the element under which we place this overlay
     * @param icon            the icon that should be used for this image
     * @param positionAnchor  the anchor that stores all relevant information about position and so on, this could be the same anchor under which we add the overlay
     */
    public slOverlayElementBuilder(@NotNull LocalLinkAnchor highlightAnchor, @NotNull PsiElement positionElement, @NotNull ImageIcon icon, @NotNull LocalLinkAnchor positionAnchor) {
        // Icon and position come from separate anchors here; drag, drop and highlight use
        // highlightAnchor, while alignment uses positionAnchor.
        myOverlayElement = new SketchlinkOverlayElementImpl(highlightAnchor, positionElement, icon, false, positionAnchor);
        //DRAG AND DROP FUNCTIONALITY
        DragSourceAdapter dragSourceAdapter = createDragSourceListener();
        final DragGestureListener dragGestureListener = createDragGestureListener(highlightAnchor, dragSourceAdapter);
        final TransferHandler transferHandler = createTransferHandler(highlightAnchor);
        final MouseListener mouseListener = createMouseListener(highlightAnchor);
        //ADDING THE FEEDBACKFUNCTIONS TO THE OVERLAY
        myOverlayElement.setDragsourceAdapter(dragSourceAdapter);
        myOverlayElement.setDragGestureListener(dragGestureListener);
        myOverlayElement.setTransferHandler(transferHandler);
        myOverlayElement.setMouseListener(mouseListener);
        //check if we need to adjust the alignment of the overlayelement
        PsiDocTag anchorTag = positionAnchor.getAnchorTag();
        // A missing tag or containing comment leaves this false; it turns true only when the
        // comment holds a sketchlink and is not at a default doc comment location.
        boolean insideMethod = false;
        if (anchorTag != null) {
            PsiDocComment containingComment = anchorTag.getContainingComment();
            if (containingComment != null) {
                insideMethod = SketchlinkManager.TOOLS.checkCommentContainsSketchlink(containingComment, true) && !SketchlinkManager.TOOLS.isDefaultDocCommentLocation(containingComment);
            }
        }
        // Folding style 2 moves the icon to the outer right, except for anchors inside a method,
        // which keep the default alignment.
        if (slCurrentProjectSettings.getInstance(positionElement.getProject()).getFoldingStyle() == slApplicationState.FOLDINGSTYLE_POSTFIX && !insideMethod) {
            myOverlayElement.setIconAlignment(IconAlignment.OUTER_RIGHT);
        }
    }

    /**
     * This constructor creates a new Instance of an {@link SketchlinkOverlayElementImpl} and appends the feedback functions directly.
     *
     * @param anchor        the {@link LocalLinkAnchor} that is responsible for the creation of this overlay
     * @param anchorElement the {@link PsiElement} that should be used to position this element (mostly in document)
     */
    public slOverlayElementBuilder(@NotNull LocalLinkAnchor anchor, @NotNull PsiElement anchorElement) {
        //create the overlayElement
        myOverlayElement = new SketchlinkOverlayElementImpl(anchor, anchorElement, anchor.getImageIcon(), false);
        //DRAG AND DROP FUNCTIONALITY
        DragSourceAdapter dragSourceAdapter = createDragSourceListener();
        // One anchor serves for icon, drag data, highlight and alignment; the steps mirror the
        // four-argument constructor.
        final DragGestureListener dragGestureListener = createDragGestureListener(anchor, dragSourceAdapter);
        final TransferHandler transferHandler = createTransferHandler(anchor);
        final MouseListener mouseListener = createMouseListener(anchor);
        //ADDING THE FEEDBACKFUNCTIONS TO THE OVERLAY
        myOverlayElement.setDragsourceAdapter(dragSourceAdapter);
        myOverlayElement.setDragGestureListener(dragGestureListener);
        myOverlayElement.setTransferHandler(transferHandler);
        myOverlayElement.setMouseListener(mouseListener);
        //check if we need to adjust the alignment of the overlayelement
        PsiDocTag anchorTag = anchor.getAnchorTag();
        boolean insideMethod = false;
        if (anchorTag != null) {
            PsiDocComment containingComment = anchorTag.getContainingComment();
            if (containingComment != null) {
                insideMethod = SketchlinkManager.TOOLS.checkCommentContainsSketchlink(containingComment, true) && !SketchlinkManager.TOOLS.isDefaultDocCommentLocation(containingComment);
            }
        }
        if (slCurrentProjectSettings.getInstance(anchorElement.getProject()).getFoldingStyle() == slApplicationState.FOLDINGSTYLE_POSTFIX && !insideMethod) {
            myOverlayElement.setIconAlignment(IconAlignment.OUTER_RIGHT);
        }

    }

    /**
     * This creates a generic DragSourceAdapter.
     *
     * @return the adapter for the dragAndDrop process
     */
    @NotNull
    private static DragSourceAdapter createDragSourceListener() {
        // No drag source events are handled; the same instance goes to startDrag and is stored on
        // the overlay element.
        return new DragSourceAdapter() {
        };
    }

    /**
     * This Listener handles the draggesture and the creation of the transferable.
     *
     * @param anchor             the anchor that is responsible for the creation of the object
     * @param dragSourceListener the listener which handles the actual logic for the drag and drop
     * @return the gesturelistener that handles the underlying drag
     */
    @NotNull
    private static DragGestureListener createDragGestureListener(@NotNull final LinkAnchor anchor, @NotNull final DragSourceListener dragSourceListener) {
        // Each gesture starts a link-cursor drag carrying a new transferable that wraps this
        // anchor.
        return new DragGestureListener() {
            @Override
            public void dragGestureRecognized(@NotNull DragGestureEvent dge) {
                //Start the drag
                dge.getDragSource().startDrag(dge, DragSource.DefaultLinkDrop, new SketchAnchorTransferable(anchor), dragSourceListener);
            }
        };
    }

    /**
     * This creates a {@link MouseListener} that handles for example the highlight of the spawning anchor.
     *
     * @param anchor the related anchor
     * @return the freshly created mouselistener
     */
    @NotNull
    private MouseListener createMouseListener(@NotNull final LocalLinkAnchor anchor) {
        return new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Hover marks only this anchor's code, but leaving clears every range marked in
                // the project's highlighter.
                highlightCode(anchor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                unHighlightCode(anchor);
            }

            @Override
            public void mouseClicked(@NotNull MouseEvent e) {
                // Clicks from sources that are not JComponents, or from disabled components, are
                // ignored.
                if(!(e.getComponent() instanceof JComponent)){
                    return;
                }
                JComponent component = (JComponent)e.getComponent();
                if(!component.isEnabled()){
                    return;
                }
                // Left click opens the preview next to the clicked component; right click opens
                // the context menu. Other buttons do nothing.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    PreviewManager.getInstance(anchor.getProject()).showPreview(anchor, component);
                }
                if(e.getButton() == MouseEvent.BUTTON3){
                    RightClickContextAction.getInstance().show(component);
                }

            }
        };
    }

    /**
     * Unhighlight the code of the current anchor
     *
     * @param localAnchor the anchor that spawned this mouselistener and now ends the highlight of the related area
     */
    private void unHighlightCode(@NotNull LocalLinkAnchor localAnchor) {
        Project relatedProject = localAnchor.getProject();
        CodeHighlighter.getInstance(relatedProject).unmarkAllRanges();
    }

    /**
     * This highlights the code of the localAnchor
     *
     * @param localAnchor the anchor that spawned this mouselistener and for which we want to highlight the code
     */
    private void highlightCode(@NotNull LocalLinkAnchor localAnchor) {
        Project relatedProject = localAnchor.getProject();
        // markCode takes a set, so a one-element set is built for this anchor.
        Set<LocalLinkAnchor> anchors = new HashSet<LocalLinkAnchor>();
        anchors.add(localAnchor);
        CodeHighlighter.getInstance(relatedProject).markCode(anchors);
    }

    /**
     * This retrieves the SketchTransferhandler for the elements.
     *
     * @param anchor the spawning anchor of the overlay element
     * @return the handler that facilitates the dragging of Sketchlinks and so on
     */
    @NotNull
    private TransferHandler createTransferHandler(@NotNull final LinkAnchor anchor) {
        // The captured anchor is the drop target; the dropped anchor is read from the
        // transferable.
        return new TransferHandler("sketchAnchor") {

            @Override
            public boolean importData(@NotNull TransferSupport support) {
                // canImport applies the same flavor check, so refused drops are never delivered
                // here through the normal path.
                if (!support.isDataFlavorSupported(SketchAnchorTransferable.SketchFlavor)) {
                    System.out.println("Sketchflavor on importData not supported");
                    return false;
                }
                LinkAnchor data;

                try {
                    // The cast relies on the SketchFlavor data being a LinkAnchor, as
                    // SketchAnchorTransferable stores it.
                    data = (LinkAnchor) support.getTransferable().getTransferData(SketchAnchorTransferable.SketchFlavor);
                } catch (UnsupportedFlavorException | IOException e) {
                    e.printStackTrace();
                    return false;
                }

                System.out.println("Got a drop event!" + "\n\tTarget: " + anchor.getAnchorId() + "\n\tDropped: " + data.getAnchorId());

                SketchlinkManager manager = SketchlinkManager.getInstance(anchor.getProject());
                // The target anchor is passed first and the dropped anchor second.
                manager.addLink(anchor, data, false, true);

                return true;

            }

            @Override
            public boolean canImport(@NotNull TransferSupport support) {
                return support.isDataFlavorSupported(SketchAnchorTransferable.SketchFlavor);
            }

        };
    }

    /**
     * Returns the same element on every call; it is created in the constructor, not here.
     */
    public SketchlinkOverlayElementImpl build() {
        return myOverlayElement;
    }

}

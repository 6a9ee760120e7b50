/*
 * Shows an SVG sketch in a Swing panel with a collapsible annotation box above it, and sizes the
 * whole stack to a width the caller gives. The SVG panel's "highlighted_ids" changes become the
 * current ID. That ID, the diagram and the annotation texts are published through property change
 * events. Outside edit mode, hovering highlights elements, dragging a highlighted element carries
 * its known anchor, and dropping one anchor onto another asks SketchlinkManager to add a link; in
 * edit mode the edit mouse listener takes over. setupUI must run first, because every other step
 * works on the components it creates.
 */
package plg.ui.preview.svgwrapper;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.ui.overlay.SketchAnchorTransferable;
import plg.ui.preview.SketchEditMouseListener;
import plg.ui.preview.SketchHighlightMouseListener;

/**
 * Holds one diagram and one current ID at a time; listeners added through
 * addPropertyChangeListener receive the four property names declared below.
 */
public class SVGPreviewContainer {

    /**
     * Property names fired by propertyChangeSupport: "diagram" from setDiagram, "ID" from
     * setCurrentID, and both annotation names from setAnnotation.
     */
    @NonNls
    public static final String SVGDIAGRAM_Property = "diagram";
    @NonNls
    public static final String CURRENT_ID_Property = "ID";
    @NonNls
    public static final String ANNOTATION_Property = "annotation";
    @NonNls
    public static final String ANNOTATION_SHORTER_Property = "annotation.shorter";

    /**
     * Swapped onto both hide buttons by setSketchPreviewVisible: the expanded arrow while the
     * sketch is shown, the collapsed arrow while it is hidden.
     */
    private static final Icon myAccordeonExpanded = IconLoader.getIcon("/plg/ui/icons/arrows_up_single.png");
    private static final Icon myAccordeonCollapsed = IconLoader.getIcon("/plg/ui/icons/arrows_down_single.png");


    /**
     * Passed to startDrag by the gesture listener, so it receives the events of every drag started
     * from the SVG panel.
     */
    @NotNull
    private final DragSourceListener myDragSourceListener;
    /**
     * Single drag source; each call of setEditMode(false) registers a default gesture recognizer
     * on it for the SVG panel.
     */
    @NotNull
    private final DragSource dragSource;

    /**
     * Installed on the SVG panel only outside edit mode; setEditMode(true) replaces it with null.
     */
    @Nullable private final TransferHandler myTransferHandler;
    @Nullable private final DragGestureListener myDragGestureListener;
    /**
     * Also driven by the transfer handler, which replays the drop point through it to find the
     * element under the cursor.
     */
    @NotNull
    private final SketchHighlightMouseListener myHighlightingMouse;
    @NotNull
    private final SketchEditMouseListener myEditMouse;

    @NotNull
    private final Project project;


    private SVGDiagramEx myDiagramEx;
    private JPanel rootPanel;
    private JPanel contentPanel;
    private SVGPanelExt mySVGPanel;
    private JPanel bottomScale;
    private JTextArea myLongText;
    private JPanel myShortAnnotation;
    private JPanel myLongAnnotation;
    private JLabel myShortText;
    private JButton myLongHideButton;
    private JButton myChangeButton;
    private JButton myShortHideButton;
    private JPanel scrollBarOffsetPanel;
    private JPanel myLongButtonContainer;
    private JPanel myAnnotationPanel;
    @NotNull
    private PropertyChangeSupport propertyChangeSupport;
    /**
     * Id of the first highlighted element, or null when nothing is highlighted; both the drag
     * source and the drop target read it.
     */
    @Nullable
    private String svgId;
    private boolean isToolWindowMode;
    private boolean isEditMode;




    /**
     * The order matters: setupUI creates the panels everything below touches, and
     * propertyChangeSupport must exist before the highlight listener can call setCurrentID.
     */
    public SVGPreviewContainer(@NotNull SVGDiagramEx diagramEx, @NotNull Project project) {
        super();
        setupUI();

        propertyChangeSupport = new PropertyChangeSupport(this);
        isToolWindowMode = false;
        isEditMode = true;
        this.project = project;
        myDiagramEx = diagramEx;
        mySVGPanel.setSVGPreviewContainer(this);
        mySVGPanel.setDiagramEx( diagramEx);
        // Maps a highlight change to the current ID. A collection such as ["a", "b"] gives "a". An
        // empty collection, a non-String first element or a non-collection value gives null.
        mySVGPanel.addPropertyChangeListener("highlighted_ids", new PropertyChangeListener()
        {
            public void propertyChange(@NotNull PropertyChangeEvent evt) {
                Object newValue = evt.getNewValue();
                if (!(newValue instanceof Collection)) {
                    setCurrentID(null);
                    return;
                }
                String id = null;
                Collection collection = (Collection) newValue;
                // only the first highlighted element counts
                Iterator iterator = collection.iterator();
                if (iterator.hasNext()) {
                    Object first = iterator.next();
                    if (first instanceof String) {
                        id = (String)first;
                    }
                }

                setCurrentID(id);
            }
        });

        myHighlightingMouse = new SketchHighlightMouseListener(project);
        myEditMouse = new SketchEditMouseListener(project);
        myTransferHandler = createTransferHandler(myHighlightingMouse);
        myDragSourceListener = createDragSourceAdapter();
        myDragGestureListener = createDragGestureListener();
        dragSource = new DragSource();
        // Runs after the drag and drop members exist because it installs them; this overrides the
        // true set above, so the container starts in highlight-and-drag mode.
        setEditMode(false);

        // Only one annotation form is shown at a time; clicking either form swaps to the other,
        // and updateSize recomputes the height because the two forms differ in height.
        myLongAnnotation.setVisible(false);
        myLongText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                myLongAnnotation.setVisible(false);
                myShortAnnotation.setVisible(true);
                updateSize();
            }
        });
        myShortAnnotation.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                myShortAnnotation.setVisible(false);
                myLongAnnotation.setVisible(true);
                updateSize();
            }
        });

        // Both hide buttons share this toggle, so each button flips the sketch to the opposite of
        // its current visibility.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSketchPreviewVisible(!mySVGPanel.isVisible());
            }};
        myLongHideButton.addActionListener(listener);
        myShortHideButton.addActionListener(listener);

        myShortHideButton.setLayout(new BorderLayout(0,0));
    }

    public void setSketchPreviewVisible(boolean isVisible) {
        // Returning early skips the icon swap and the relayout when nothing would change.
        if (mySVGPanel.isVisible() == isVisible)
            return; // nothing to change

        mySVGPanel.setVisible(isVisible);

        Icon icon = isVisible ? myAccordeonExpanded : myAccordeonCollapsed;
        myShortHideButton.setIcon(icon);
        myLongHideButton.setIcon(icon);

        updateSize();
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Strips every mouse and motion listener from the SVG panel and every listener from the drag
     * source, whoever added them, then installs only the set for the chosen mode. Edit mode gets
     * the edit listener with no transfer handler or drop target. Otherwise the panel gets the
     * highlighting listener, the transfer handler and an ACTION_LINK gesture recognizer that calls
     * myDragGestureListener.
     */
    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        for (MouseListener ml : mySVGPanel.getMouseListeners()) {
            mySVGPanel.removeMouseListener(ml);
        }
        for (MouseMotionListener mml : mySVGPanel.getMouseMotionListeners()) {
            mySVGPanel.removeMouseMotionListener(mml);
        }

        for (DragSourceListener l : dragSource.getDragSourceListeners()) {
            dragSource.removeDragSourceListener(l);
        }

        for (DragSourceMotionListener l : dragSource.getDragSourceMotionListeners()) {
            dragSource.removeDragSourceMotionListener(l);
        }


        if (editMode) {
            mySVGPanel.removeMouseListener(myHighlightingMouse);
            mySVGPanel.removeMouseMotionListener(myHighlightingMouse);

            mySVGPanel.setTransferHandler(null);
            dragSource.removeDragSourceListener(myDragSourceListener);
            mySVGPanel.setDropTarget(null);

            mySVGPanel.addMouseListener(myEditMouse);
            mySVGPanel.addMouseMotionListener(myEditMouse);

        } else {
            mySVGPanel.removeMouseListener(myEditMouse);
            mySVGPanel.removeMouseMotionListener(myEditMouse);
            mySVGPanel.addMouseMotionListener(myHighlightingMouse);
            mySVGPanel.addMouseListener(myHighlightingMouse);
            mySVGPanel.setTransferHandler(myTransferHandler);

            dragSource.createDefaultDragGestureRecognizer(mySVGPanel, DnDConstants.ACTION_LINK, myDragGestureListener);
        }
    }

    public boolean isToolWindowMode() {
        return isToolWindowMode;
    }

    /**
     * Outside tool window mode the hide buttons are gone, so the sketch is forced visible and the
     * layout is redone with no strip reserved on the right.
     */
    public void setToolWindowMode(boolean toolWindowMode) {
        if (toolWindowMode) {
            scrollBarOffsetPanel.setVisible(true);
            myLongHideButton.setVisible(true);
            myShortHideButton.setVisible(true);
        } else {
            scrollBarOffsetPanel.setVisible(false);
            myShortHideButton.setVisible(false);
            myLongHideButton.setVisible(false);
            mySVGPanel.setVisible(true);
            setWidth(rootPanel.getWidth(), 0);
        }
        isToolWindowMode = toolWindowMode;
    }

    @NotNull
    public SVGPanelExt getSVGPanel() {
       return mySVGPanel;
    }

    @NotNull
    public JPanel getRootPanel() {
        return rootPanel;
    }

    @NotNull
    public SVGDiagramEx getDiagram() {
        return myDiagramEx;
    }

    public void setDiagram(@NotNull SVGDiagramEx diagram) {
        SVGDiagramEx oldVal = getDiagram();
        // Comparing with equals means setting an equal diagram neither repaints nor fires an
        // event.
        if (diagram.equals(oldVal))
            return;

        myDiagramEx = diagram;
        mySVGPanel.setDiagramEx( diagram);
        mySVGPanel.repaint();
        propertyChangeSupport.firePropertyChange(SVGDIAGRAM_Property, oldVal, diagram);
    }

    @Nullable
    @NonNls
    public String getCurrentID() {
        return svgId;
    }
    private void setCurrentID(@Nullable String currentID) {
        // Returns early when the new and old ids are equal, non-null strings; any other change
        // fires "ID" with the old and new values.
        if (currentID != null && currentID.equals(svgId)
                || (svgId != null && svgId.equals(currentID)))
            return; // no change

        String oldVal = svgId;
        svgId = currentID;
        propertyChangeSupport.firePropertyChange(CURRENT_ID_Property, oldVal, currentID);
    }

    @NotNull
    public String getAnnotation() {
        String result = myLongText.getText();
        // Returns the long text, with an empty string standing in for a null text.
        return result != null ? result : "";
    }

    public void setAnnotation(@NotNull final String text) {
        // The short form is the text with each newline replaced by a space, so "a\nb" is shown as
        // "a b" in the single-line label.
        setAnnotation(text, text.replaceAll("\\n", " "));
    }

    public void setAnnotation(@NotNull final String text, @NotNull final String shortText) {
        // Runs on the event dispatch thread. When called from another thread, the text change and
        // the two events happen later, not before this method returns.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
                String oldVal = myLongText.getText();
                String oldValShort = myShortText.getText();
                myLongText.setText(text);
                myShortText.setText(shortText);
                propertyChangeSupport.firePropertyChange(ANNOTATION_Property, oldVal, text);
                propertyChangeSupport.firePropertyChange(ANNOTATION_SHORTER_Property, oldValShort, shortText);
            }
        });
    }

    public void updateSize() {
        myAnnotationPanel.revalidate();
        // Reserves room on the right only while the offset strip is visible; revalidating the
        // parent afterwards lets the enclosing layout pick up the new preferred size.
        setWidth(rootPanel.getWidth(), scrollBarOffsetPanel.isVisible() ? scrollBarOffsetPanel.getWidth() : 0);

        Container parent = rootPanel.getParent();
        if (parent != null)
            parent.revalidate();
    }

    /**
     * widthSub is subtracted from the width; it is the space reserved on the right for
     * scrollBarOffsetPanel. Example: widthFull 300, content insets 1+1, root insets 0+0 and
     * widthSub 15 give an SVG width of 283.
     */
    public void setWidth(int widthFull, int widthSub) {
        // Repaints before measuring; the sizes computed below are applied and repainted again at
        // the end.
        rootPanel.revalidate();
        rootPanel.repaint();

        Insets contentInsets = contentPanel.getInsets();
        Insets rootInsets = rootPanel.getInsets();
        int delta = contentInsets.left + contentInsets.right
                  + rootInsets.left + rootInsets.right
                  + widthSub;
        int svgWidth = widthFull - delta;

        int svgHeight = 0;
        // svg panel
        svgHeight = mySVGPanel.setHorizontalStretch(svgWidth);
        svgHeight = mySVGPanel.isVisible() ? svgHeight : 0;


        {   // update scroll bar offset
            // Only acts when the strip's visibility disagrees with widthSub. For example, a hidden
            // strip with widthSub 15 is first sized 15 by 0 and then shown, while widthSub 0 just
            // hides it.
            if (scrollBarOffsetPanel.isVisible() != (widthSub > 0)) {
                if (widthSub > 0 && scrollBarOffsetPanel.getWidth() != widthSub) {
                    Dimension dim = new Dimension(widthSub, 0);
                    scrollBarOffsetPanel.setPreferredSize(dim);
                    scrollBarOffsetPanel.setSize(dim);
                }
                scrollBarOffsetPanel.setVisible(widthSub > 0);
            }
        }

        // annotation
        svgHeight += getHeight(myShortAnnotation);
        svgHeight += getHeight(myLongAnnotation);
        svgHeight += myAnnotationPanel.getInsets().bottom + myAnnotationPanel.getInsets().top;

        // The content panel is first fixed to the inner size. Its preferred size is then widened
        // below to widthFull plus its insets.
        contentPanel.setSize(new Dimension(svgWidth, svgHeight));
        contentPanel.setPreferredSize(new Dimension(svgWidth, svgHeight));
        contentPanel.setMaximumSize(new Dimension(svgWidth, svgHeight));
        contentPanel.revalidate();

        // Worked example: with an SVG width of 283, an SVG height of 200, a 20 pixel short form
        // with no insets, a hidden long form and annotation insets of 1 and 1, the content height
        // is 222. Content insets of 1 and 1 make it 224, and root insets of 0 leave the root at
        // 300 by 224.
        svgHeight += contentInsets.bottom + contentInsets.top;
        Dimension dimSVG = new Dimension(widthFull, svgHeight);
        contentPanel.setPreferredSize(dimSVG);

        Dimension dimFull = new Dimension(dimSVG);
        dimFull.height += rootInsets.top + rootInsets.bottom;

        // Preferred, minimum, maximum and actual size are all set to the same value, so the parent
        // layout can neither stretch nor shrink the root.
        rootPanel.setPreferredSize(dimFull);
        rootPanel.setMinimumSize(dimFull);
        rootPanel.setMaximumSize(dimFull);
        rootPanel.setSize(dimFull);

        rootPanel.revalidate();
        rootPanel.repaint();
    }

    /**
     * Gives 0 for a hidden component and otherwise its height plus top and bottom insets. A
     * component not yet laid out reports height 0, so its preferred height is used instead; for
     * example, a preferred height of 20 with insets 1 and 1 gives 22.
     */
    private int getHeight(@NotNull JComponent comp) {
        if (!comp.isVisible())
            return 0;

        int result = comp.getHeight();
        if (result == 0)
            result = comp.getPreferredSize().height;
        result += comp.getInsets().top + comp.getInsets().bottom;
        return result;
    }

    @Nullable
    private DragGestureListener createDragGestureListener() {
        return new DragGestureListener(){
            @Override
            public void dragGestureRecognized(@NotNull DragGestureEvent dge) {

                System.out.println("dragGestureRecognize: " + svgId);
                if( svgId == null)
                    return;
                LinkAnchor anchor = SketchlinkManager.getInstance(project).getKnownAnchor(svgId);
                if(anchor == null)
                    return;

                dge.getDragSource().startDrag(dge, DragSource.DefaultLinkDrop, new SketchAnchorTransferable(anchor), myDragSourceListener);

            }
        };
    }

    @NotNull
    private DragSourceAdapter createDragSourceAdapter() {
        return new DragSourceAdapter() {
            @Override
            public void dragEnter(DragSourceDragEvent dsde) {
                System.out.println("DragEnter to Icon? " + svgId);
            }

            public void dragDropEnd(DragSourceDropEvent dsde) {
                System.out.println("dragDropEnd " + svgId);
            }
        };
    }

    @Nullable
    private TransferHandler createTransferHandler(@NotNull final SketchHighlightMouseListener listener) {



        return new TransferHandler()
        {
            @Nullable
            private LinkAnchor getDropData( @NotNull TransferSupport support) {

                if (!support.isDataFlavorSupported(SketchAnchorTransferable.SketchFlavor))
                    return null;

                LinkAnchor result = null;
                try {
                    result = (LinkAnchor) support.getTransferable().getTransferData(SketchAnchorTransferable.SketchFlavor);

                } catch (UnsupportedFlavorException | IOException e) {
                    e.printStackTrace();
                }
                return result;
            }


            @Nullable
            private LinkAnchor getTarget(@NotNull TransferSupport support) {

                final Point dropPoint = support.getDropLocation().getDropPoint();
                MouseEvent e = new MouseEvent(mySVGPanel, 0, System.currentTimeMillis(), 0, dropPoint.x, dropPoint.y, 0, false);
                listener.mouseMoved(e);
                String id = svgId;
                return id == null ? null : SketchlinkManager.getInstance(project).getKnownAnchor(id);
            }

            @Override
            public boolean canImport(@NotNull TransferSupport support) {

                LinkAnchor dropData = getDropData(support);
                LinkAnchor target = getTarget(support);

                if (dropData == null || target == null || dropData.getAnchorId().equals(target.getAnchorId()))
                    return false;
                List<Pair<LinkAnchor, Boolean>> exitingLinks = SketchlinkManager.getInstance(project).getLinksFor(target);
                for (Pair<LinkAnchor, Boolean> linkPair : exitingLinks) {
                    LinkAnchor dataAnchor = linkPair.first;
                    if (dataAnchor.getAnchorId().equals(dropData.getAnchorId())) {
                        boolean isRemove = linkPair.second;
                        return !isRemove;
                    }
                }
                return true;
            }


            @Override
            public boolean importData(@NotNull TransferSupport support) {
                LinkAnchor dropData = getDropData(support);
                LinkAnchor target = getTarget(support);


                if (dropData == null || target == null || dropData.getAnchorId().equals(target.getAnchorId()))
                    return false;
                List<Pair<LinkAnchor, Boolean>> exitingLinks = SketchlinkManager.getInstance(project).getLinksFor(target);
                for (Pair<LinkAnchor, Boolean> linkPair : exitingLinks) {
                    LinkAnchor dataAnchor = linkPair.first;
                    if (dataAnchor.getAnchorId().equals(dropData.getAnchorId())) {
                        boolean isRemove = linkPair.second;
                        if (!isRemove) {
                            break;
                        }
                    }
                }

                SketchlinkManager.getInstance(project).addLink(dropData, target, false, true);
                return true;
            }

        };
    }

    /**
     * Registers for all four property names at once; no per-property registration is offered here.
     */
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Builds the Swing component tree of this container.
     */
    private void setupUI() {
        rootPanel = new JPanel();
        rootPanel.setLayout(new BorderLayout(0, 0));
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(0, 0));
        rootPanel.add(contentPanel, BorderLayout.CENTER);
        myAnnotationPanel = new JPanel();
        // One growing column. The short form sits in row 1 and the long form in row 3, separated
        // by a 0dlu row.
        myAnnotationPanel.setLayout(new com.jgoodies.forms.layout.FormLayout("fill:d:grow", "center:d:noGrow,top:0dlu:noGrow,center:d:noGrow"));
        myAnnotationPanel.setMinimumSize(new Dimension(123, 20));
        contentPanel.add(myAnnotationPanel, BorderLayout.NORTH);
        myAnnotationPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        myLongAnnotation = new JPanel();
        myLongAnnotation.setLayout(new BorderLayout(0, 0));
        myAnnotationPanel.add(myLongAnnotation, new com.jgoodies.forms.layout.CellConstraints(1, 3, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.FILL, new Insets(0, 0, 0, 0)));
        myLongButtonContainer = new JPanel();
        myLongButtonContainer.setLayout(new BorderLayout(0, 0));
        myLongAnnotation.add(myLongButtonContainer, BorderLayout.EAST);
        myLongHideButton = new JButton();
        myLongHideButton.setToolTipText("Hide/Show sketch");
        myLongHideButton.setIconTextGap(0);
        myLongHideButton.setOpaque(false);
        myLongHideButton.setText("");
        myLongHideButton.setMinimumSize(new Dimension(20, 20));
        myLongHideButton.setLabel("");
        myLongHideButton.setBorderPainted(false);
        myLongHideButton.setPreferredSize(new Dimension(40, 34));
        // Starts with the expanded arrow, matching the SVG panel, which is visible at creation.
        myLongHideButton.setIcon(new ImageIcon(getClass().getResource("/plg/ui/icons/arrows_up_single.png")));
        myLongHideButton.setContentAreaFilled(false);
        myLongHideButton.setHorizontalTextPosition(11);
        myLongButtonContainer.add(myLongHideButton, BorderLayout.NORTH);
        final Container container1 = new JPanel();
        container1.setLayout(new BorderLayout(0, 0));
        myLongButtonContainer.add(container1, BorderLayout.SOUTH);
        myChangeButton = new JButton();
        myChangeButton.setVisible(false);
        myChangeButton.setText("Change");
        container1.add(myChangeButton, BorderLayout.SOUTH);
        final JScrollPane scrollPane1 = new JScrollPane();
        myLongAnnotation.add(scrollPane1, BorderLayout.CENTER);
        myLongText = new JTextArea();
        myLongText.setWrapStyleWord(true);
        // Five wrapped, read-only rows inside a scroll pane, so longer annotations scroll instead
        // of growing the box.
        myLongText.setRows(5);
        myLongText.setLineWrap(true);
        myLongText.setEditable(false);
        scrollPane1.setViewportView(myLongText);
        myShortAnnotation = new JPanel();
        myShortAnnotation.setLayout(new BorderLayout(0, 0));
        myShortAnnotation.setMinimumSize(new Dimension(121, 20));
        myShortAnnotation.setPreferredSize(new Dimension(121, 20));
        myAnnotationPanel.add(myShortAnnotation, new com.jgoodies.forms.layout.CellConstraints(1, 1, 1, 1, com.jgoodies.forms.layout.CellConstraints.DEFAULT, com.jgoodies.forms.layout.CellConstraints.DEFAULT, new Insets(0, 0, 0, 0)));
        myShortHideButton = new JButton();
        myShortHideButton.setText("");
        myShortHideButton.setRolloverEnabled(false);
        myShortHideButton.setMinimumSize(new Dimension(34, 16));
        myShortHideButton.setBorderPainted(false);
        myShortHideButton.setSelected(false);
        myShortHideButton.setPreferredSize(new Dimension(40, 18));
        myShortHideButton.setIcon(new ImageIcon(getClass().getResource("/plg/ui/icons/arrows_up_single.png")));
        myShortHideButton.setContentAreaFilled(false);
        myShortAnnotation.add(myShortHideButton, BorderLayout.EAST);
        myShortText = new JLabel();
        // Placeholder text until setAnnotation replaces it.
        myShortText.setText("Label");
        myShortText.setAutoscrolls(false);
        myShortAnnotation.add(myShortText, BorderLayout.CENTER);
        bottomScale = new JPanel();
        bottomScale.setLayout(new BorderLayout(0, 0));
        bottomScale.setVisible(false);
        bottomScale.setBackground(new Color(-13312));
        contentPanel.add(bottomScale, BorderLayout.SOUTH);
        mySVGPanel = new SVGPanelExt();
        mySVGPanel.setBackground(new Color(-986896));
        mySVGPanel.setOpaque(true);
        // The SVG panel fills the centre, with the annotation box north of it in contentPanel.
        contentPanel.add(mySVGPanel, BorderLayout.CENTER);
        // Strip on the east of the root whose width is reserved for a scroll bar; setWidth resizes
        // and shows it when widthSub is positive.
        scrollBarOffsetPanel = new JPanel();
        scrollBarOffsetPanel.setLayout(new BorderLayout(0, 0));
        scrollBarOffsetPanel.setMinimumSize(new Dimension(15, 0));
        scrollBarOffsetPanel.setPreferredSize(new Dimension(15, 0));
        rootPanel.add(scrollBarOffsetPanel, BorderLayout.EAST);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same root panel as getRootPanel.
        return rootPanel;
    }


}

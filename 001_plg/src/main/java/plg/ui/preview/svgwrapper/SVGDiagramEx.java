package plg.ui.preview.svgwrapper;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.kitfox.svg.Group;
import com.kitfox.svg.ImageSVG;
import com.kitfox.svg.Rect;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.ShapeElement;
import com.kitfox.svg.animation.AnimationElement;
import com.kitfox.svg.xml.StyleAttribute;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.tools.SVGTools;
import plg.tools.SketchlinkServerRESTUtil;

/**
 * Wrapper Class for <code>SVGDiagram</code>. Contains a lot of code for handling
 * a intern DiagramDisplay as well as diagrams as document
 */
public class SVGDiagramEx {
    @NonNls
    public static final String CONTENT_CHANGED_Property = "content_changed";

    /** Diagram object which is wrapped here */
    @NotNull
    private final SVGDiagram myDiagram;
    /** Project which the diagram belongs to */
    @NotNull
    private final Project project;
    /** Collection of IDs which are marked as linked to another object - usually refer to components */
    @NotNull
    private Collection<String> myLinkedIDs;


    ///////////////////
    // Member fields for handling property listener
    ///////////////////
    /** Set of highlighted elements which should be reset on mouse leaving */
    @NotNull
    private Collection<ShapeElement> myHighlightedElements;
    /** Message bus to send out diagram information to listeners */
    @NotNull
    private PropertyChangeSupport propertyChangeSupport;
    /** True, if changes are made to the SVG any element. False indicated that the SVG was not edited. */
    private volatile boolean myIsEdited;

    private boolean myAutoUploadOnChange;


    public SVGDiagramEx(@NotNull SVGDiagram diagram, @NotNull Project project) {
        // The collections and the change support must exist before checkDiagram, which calls
        // setLinkedIDs and updateTime.
        myLinkedIDs = new HashSet<String>();
        myHighlightedElements = new HashSet<ShapeElement>();
        propertyChangeSupport = new PropertyChangeSupport(this);
        myDiagram = diagram;
        this.project = project;

        this.checkDiagram();
        // Set after checkDiagram so that the normalization does not count as an edit.
        this.myAutoUploadOnChange = true;
        this.myIsEdited = false;
    }


    /**
     * Retrieves the size information from an SVG Diagram root element, by checking
     * for an viewBox attribute, a width/height attribute or any image element of the root
     * which has a width attribute. If no information is provided a default size of 600,300
     * is returned
     *
     * @param diagram   SVG diagram to analyse
     * @return          array of floats for size of the diagram: [0]=x, [1]=y, [2]=width, [3]=height
     */
    @NotNull
    private static float[] getSVGSize(@NotNull SVGDiagram diagram) throws SVGElementException {
        SVGRoot root = diagram.getRoot();
        // Default size when nothing better is found: origin 0,0 and 600 by 300. Every branch below
        // leaves the x and y entries at 0.
        float[] size = new float[] {0,0,600,300};
        if(root == null)
            return size;

        // check root width/height / viewBox
        // rekursive Großenbestimmung fehlt, sollte aber bei den designeten SVG's nicht vorkommen
        if(root.hasAttribute("viewBox", AnimationElement.AT_AUTO)) {

            // size from viewBox attribute
            StyleAttribute viewBox = root.getPresAbsolute("viewBox");
            // Only the width and height of the viewBox are taken; min-x and min-y are ignored
            // because checkDiagram rewrites the origin to 0 0. Example: "10 20 800 400" gives {0,
            // 0, 800, 400}.
            size[2] = viewBox.getFloatList()[2];
            size[3] = viewBox.getFloatList()[3];
            return size;
        }
        else if(root.hasAttribute("width", AnimationElement.AT_CSS)) {
            // A width style is taken to mean that a height style is also present.
            size[2] = root.getStyleAbsolute("width").getFloatValue();
            size[3] = root.getStyleAbsolute("height").getFloatValue();
            return size;
        }
        else if(root.hasAttribute("width", AnimationElement.AT_XML)) {
            // A width attribute is taken to mean that a height attribute is also present.
            size[2] = root.getPresAbsolute("width").getFloatValue();
            size[3] = root.getPresAbsolute("height").getFloatValue();
            return size;
        }
        else {

            // size from image element
            List children = root.getChildren(null);
            // Only direct children of the root are searched. The first image with a width
            // attribute decides the size.
            for(Object obj : children) {
                if(obj instanceof ImageSVG) {
                    ImageSVG image = (ImageSVG)obj;
                    if(image.hasAttribute("width", AnimationElement.AT_AUTO)) {
                        size[2] = image.getPresAbsolute("width").getFloatValue();
                        size[3] = image.getPresAbsolute("height").getFloatValue();
                        return size;
                    }
                }
            }
        }
        return size;
    }


    /** Returns an rectangle which represents the position and size of a specific shapeElement as rendered
     * in the SVG (handing transformation etc)
     *
     * @param shape ShapeElement which bounds should be determined
     * @return      bounds information of ShapeElement as a Rectangle
     */
    @NotNull
    public static Rectangle getMarkerBounds(@NotNull ShapeElement shape) {
        Rectangle bounds;
        Shape shapeOfShape = shape.getShape();

        // Without a rendered shape, the bounds come from the x, y, width and height attributes,
        // cut down to whole numbers.
        if(shapeOfShape == null)
            bounds = new Rectangle(shape.getPresAbsolute("x").getIntValue(), shape.getPresAbsolute("y").getIntValue(),
                    shape.getPresAbsolute("width").getIntValue(), shape.getPresAbsolute("height").getIntValue());
        else
            bounds = shapeOfShape.getBounds();

        if(bounds == null) {
            System.err.println("SVGDiagramEx: could not detect correct bounds for rectangle with id: " + shape.getId());
            // Placeholder bounds: a 10 by 10 square at the origin.
            return new Rectangle(0,0,10,10);
        }
        else
            return bounds;
    }

    /**
     * Removes a specific element as a child of this element. Uploades changes if such are specified
     *
     * @param shapeElement  element to remove
     * @param localChange   if false, the diagram is marked as edited, which may trigger an upload
     * @throws SVGElementException
     */
    public void removeShapeElement(@NotNull ShapeElement shapeElement, boolean localChange) throws SVGElementException {
        SVGElement parent = shapeElement.getParent();
        if(parent == null)
            return;
        // Only direct shape children of the marker group can be removed. An element without a
        // parent returns silently before this check.
        if(!getContainedMarkerElements().contains(shapeElement)) {
            throw new SVGElementException(shapeElement, "ShapeElement not contained in this diagram");
        }

        // The same diagram lock guards every DOM change and every updateTime call in this class.
        synchronized (myDiagram) {
            parent.removeChild(shapeElement);
        }

        this.updateTime();
        // Only non-local removals mark the diagram as edited, which may start an auto-upload.
        if(!localChange) {
            this.setEdited();
        }
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    /**
     * Highlights the ShapeElements at a specific point.
     * The sketch itself is ignored as long as other elements are hit. If no point or list is given,
     * the highlighting will be reset.
     *
     * @param p          Point of the location
     * @param foundMarkers list of ShapeElements which were set to be highlighted for later event handling
     * @return      True, if the highlighting was changed.
     *              False, if nothing had to be changed.
     */
    public boolean highlightMarkerAtPoint(
            @Nullable Point p,
            @Nullable List<ShapeElement> foundMarkers) {

        // Without point or list, reset the whole diagram marking
        if(p == null || foundMarkers == null) {

            // Nothing is highlighted, so there is nothing to reset and no refresh is needed.
            if(myHighlightedElements.size() == 0)
                return false;

            for (ShapeElement shapeElement : myHighlightedElements) {
                resetShapeElement(shapeElement);
            }

            myHighlightedElements.clear();
            try {
                // The new colors only take effect after updateTime. A failure is ignored because
                // the highlight state is already cleared.
                myDiagram.updateTime(0);
            } catch (SVGException ignored) {}

            return true;
        }

        // A hit on the sketch id, which the fake border also carries, is skipped unless it is the
        // only element hit.
        List<ShapeElement> newElements = getShapeElementsAt(p);
        boolean needsRefresh = false;

        // For each hit element
        for(ShapeElement newElement : newElements) {

            // (Ignore if it is the sketch, as long as there are more elements)
            if(newElement.getId() != null && newElement.getId().equals(getSketchID()) && newElements.size() > 1)
                continue;

            // Add it to the result list
            foundMarkers.add(newElement);

            // Ignore if it was already marked
            if(myHighlightedElements.contains(newElement))
                continue;

            // If it was not marked, mark it
            needsRefresh = true;
            // The set membership means an element that stays under the pointer is colored only
            // once.
            myHighlightedElements.add(newElement);
            synchronized(myDiagram) {
                SVGTools.ShapeElementHighlightedColors(newElement, project);
            }
        }

        // For each marked element check if it still has to be marked
        Iterator<ShapeElement> iterator = myHighlightedElements.iterator();
        // Entries the caller had already put in foundMarkers also count as still hit.
        while(iterator.hasNext()) {
            ShapeElement oldElement = iterator.next();

            // Yes: Ignore
            if(foundMarkers.contains(oldElement))
                continue;

            // No: Reset it and remove it from the highlighted elements
            needsRefresh = true;
            // The colors are reset before the element leaves the set. The iterator removal avoids
            // a ConcurrentModificationException.
            resetShapeElement(oldElement);
            iterator.remove();
        }

        if(needsRefresh)
            updateTime();

        return needsRefresh;
    }




    /**
     * Resets the colors set by the application of a ShapeElement according to whether it is linked or not
     *
     * @param shapeElement ShapeElement which should be reset
     */
    private void resetShapeElement(@NotNull ShapeElement shapeElement) {
        synchronized (myDiagram) {
            // A null id is never in the linked set, so anonymous shapes always get the normal
            // colors.
            if(myLinkedIDs.contains(shapeElement.getId()))
                SVGTools.ShapeElementLinkedColors(shapeElement, project);
            else
                SVGTools.ShapeElementNormalColors(shapeElement, project);
        }
    }

    /**
     * Retrieves the linkedIDs of this Diagram
     *
     * @return List of IDs which are marked as linked to other objects
     */
    @NotNull
    public Collection<String> getLinkedIDs() {
        // Returns the live set, not a copy. Changes made by callers affect the colors at the next
        // reset.
        return myLinkedIDs;
    }

    /**
     * Cares for filtering valid IDs and marking the applicable shapeElements as marked
     *
     * @param ids Collection of IDs which should be marked as linked in this Diagram
     */
    public void setLinkedIDs(@NotNull Collection<String> ids) {
        // Duplicate ids collapse in the set. retainAll then drops every id that is neither the
        // root id nor a marker id.
        myLinkedIDs.clear();
        myLinkedIDs.addAll(ids);
        Set<String> containedIDs = getContainedIDs();
        myLinkedIDs.retainAll(containedIDs);


        // Mark all containing ShapeElements according to whether their ID is contained in the set of provided linkedIDs
        SVGRoot root = myDiagram.getRoot();
        // Iterative depth-first walk. Groups are checked first, so a group is walked into rather
        // than recolored. Elements that are neither groups nor shapes are skipped.
        Stack<SVGElement> elementsStack = new Stack<SVGElement>();
        elementsStack.push(root);

        while(!elementsStack.isEmpty()) {
            SVGElement element = elementsStack.pop();

            // If its a group, add its children to the stack
            if(element instanceof Group) {
                for(Object child : element.getChildren(null)) {
                    if(child instanceof SVGElement)
                        elementsStack.push((SVGElement) child);
                }
            }

            // If its a shapeElement, mark it
            else if(element instanceof ShapeElement)
                resetShapeElement((ShapeElement)element);
        }

        updateTime();
    }

    /**
     * Retrieves the ID of the Sketch (meaning the ID of the root element of this Diagram)
     *
     * @return ID of diagram as String
     */
    @NotNull
    public String getSketchID() {
        SVGRoot root = myDiagram.getRoot();
        String id = root.getId();

        // Never returns null. Without a root id, a message text with the XML base is returned in
        // its place.
        if(id == null) return "Invalid SVG Format, no ID in svg-tag found: " + myDiagram.getXMLBase();
        return id;
    }

    /**
     * Returns a List of containing any ShapeElement in the markerGroup
     * @return List of ShapeElements contained in markerGroup
     */
    @NotNull
    private List<ShapeElement> getContainedMarkerElements() {
        List<ShapeElement> elements = new ArrayList<ShapeElement>();
        Group markerGroup = getMarkerGroup();
        if(markerGroup == null)
            return elements;

        for(Object child : markerGroup.getChildren(null)) {
            if(child instanceof ShapeElement)
                elements.add((ShapeElement)child);
        }
        return elements;
    }

    /**
     * Returns a Set containing the Diagrams ID as well as the ID of any ShapeElement in the markerGroup
     * @return Set of Strings containing all IDs of Sketch and Markers in SVG as Strings
     */
    @NotNull
    public Set<String> getContainedIDs() {
        Set<String> ids = new HashSet<String>();
        // Expects the diagram to have a root.
        String sketchID = myDiagram.getRoot().getId();
        if(sketchID != null)
            ids.add(sketchID);

        for(ShapeElement shape : getContainedMarkerElements()) {
            if(shape.getId() != null)
                ids.add(shape.getId());
        }

        return ids;
    }

    /**
     * Normalizes the viewBox of the diagram and adds a fake border element in a "temp" group
     * if the diagram does not contain such a group yet
     */
    private void checkDiagram() {
        SVGRoot diagramRoot = myDiagram.getRoot();
        if(diagramRoot == null)
            return;

        try{

            // Get size of the diagram
            float[] size = getSVGSize(myDiagram);
            float width = size[2];
            float height = size[3];

            // Move the viewBox origin to 0 0
            if (diagramRoot.hasAttribute("viewBox", AnimationElement.AT_XML)) {
                StringBuilder viewBoxValue = new StringBuilder();
                StyleAttribute viewBox = diagramRoot.getPresAbsolute("viewBox");
                viewBoxValue.append("0 0 ");
                if (viewBox.getStringList().length >= 4) {
                    viewBoxValue.append(viewBox.getStringList()[2]);
                    viewBoxValue.append(" ");
                    viewBoxValue.append(viewBox.getStringList()[3]);
                    width = viewBox.getFloatList()[2];
                    height = viewBox.getFloatList()[3];
                }
                diagramRoot.setAttribute("viewBox", AnimationElement.AT_AUTO, viewBoxValue.toString());
                diagramRoot.updateTime(0);
            }

            // A top group whose id starts with "temp" marks a diagram that was already prepared.
            // Returning here avoids adding a second border.
            for(Group topGroup : getTopGroups()) {
                if(topGroup.getId() != null && topGroup.getId().startsWith("temp"))
                    return;
            }
            addFakeBorder(diagramRoot, width, height);
            // An empty list gives every shape its normal colors.
            setLinkedIDs(new ArrayList<String>(0));
            myDiagram.updateTime(0);

        } catch (SVGException ignored) {}
    }

    /**
     * Some drawn Elements are not marked as dimension themselves but refer to their
     * parent for width/height. As this does not work in this
     * context we set a border-element as a fake with widht/height according to the diagrams size information
     * (parent size)
     * @param diagramRoot   Root Element of the diagram
     *
     * @throws SVGException Exception made if updating the DOM or SVGUniverse fails
     */
    private void addFakeBorder(@NotNull SVGRoot diagramRoot, float width, float height) throws SVGException {
        Group markerGroup = getMarkerGroup();
        final String sketchID = getSketchID();
        // The stroke is 1% of the width. Example: width 800 gives 8.0.
        final double borderWith = width * 0.01;


        // Without a marker group no temp group is added, so the check above will not find one the
        // next time a wrapper is built.
        if(null == markerGroup)
            return;

        Group tempGroup = new Group();
        SVGTools.setDataOf(tempGroup, SVGTools.SVGData.ID, "temp");

        Rect fakeBorder = new Rect();
        // The border carries the sketch id, so hits on it are treated as sketch hits when markers
        // are highlighted.
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGData.ID, sketchID);
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGDrawing.FILL_OPACITY, "0");
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGDrawing.FILL, "#333333");
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGDrawing.STROKE, "#FFFFFF");
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGDrawing.STROKE_WIDTH, String.valueOf(borderWith));
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGData.WIDTH, String.valueOf(width));
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGData.HEIGHT, String.valueOf(height));
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGData.X, "0");
        SVGTools.setDataOf(fakeBorder, SVGTools.SVGData.Y, "0");

        synchronized (myDiagram) {
            // The temp group goes under the root, not the marker group, so it never counts as a
            // marker.
            diagramRoot.loaderAddChild(null, tempGroup);
            tempGroup.loaderAddChild(null, fakeBorder);
        }

        updateTime();
    }

    /**
     * Takes elements as rectangle/label which are already correctly assembled only missing position and size
     * and forwards it for adding to diagram
     *
     * @param shapeElement  ShapeElement to be added
     */
    @Nullable
    public ShapeElement addMarker(@NotNull ShapeElement shapeElement, @NotNull String id,
                                  int x, int y, int width, int height) {
        // The attributes are set before the marker group check, so the element is changed even
        // when null is returned.
        SVGTools.setDataOf(shapeElement, SVGTools.SVGData.ID, id);
        SVGTools.setDataOf(shapeElement, SVGTools.SVGData.WIDTH, String.valueOf(width));
        SVGTools.setDataOf(shapeElement, SVGTools.SVGData.HEIGHT, String.valueOf(height));
        SVGTools.setDataOf(shapeElement, SVGTools.SVGData.X, String.valueOf(x));
        SVGTools.setDataOf(shapeElement, SVGTools.SVGData.Y, String.valueOf(y));

        SVGTools.setDataOf(shapeElement, SVGTools.SVGDrawing.FILL_OPACITY, "0");
        SVGTools.setDataOf(shapeElement, SVGTools.SVGDrawing.FILL, "#333333");
        SVGTools.setDataOf(shapeElement, SVGTools.SVGDrawing.STROKE, "#FFFFFF");
        // Example: width 200 gives a stroke width of 2.0.
        SVGTools.setDataOf(shapeElement, SVGTools.SVGDrawing.STROKE_WIDTH, String.valueOf(width * 0.01));

        Group markerGroup = getMarkerGroup();
        if(markerGroup == null)
            return null;

        try {
            synchronized (myDiagram) {
                markerGroup.loaderAddChild(null, shapeElement);
            }
        } catch (SVGException e) {
            return null;
        }

        // Colors the new marker as linked or normal by its id. Neither updateTime nor setEdited is
        // called here.
        this.resetShapeElement(shapeElement);
        return shapeElement;
    }

    /**
     * Determines the size of the diagram as according to its contained size information
     *
     * @return size of the Diagram
     */
    @NotNull
    public Dimension getSize() {
        float[] sizeAsFloats = {0, 0, 600, 300};
        try {
            sizeAsFloats = getSVGSize(this.myDiagram);
        } catch (SVGElementException e) {
            e.printStackTrace();
        }

        // Rounded to the nearest integer. Example: 600.4 gives 600 and 299.5 gives 300.
        return new Dimension(Math.round(sizeAsFloats[2]), Math.round(sizeAsFloats[3]));
    }

    @NotNull
    public SVGDiagram getDiagram() {
        return myDiagram;
    }

    /**
     * Retrieves the whole ShapeElements as seen by user from the SVG Diagram at a point
     *
     * @param p location to look for elements
     * @return List containing all found ShapeElements
     */
    @NotNull
    public List<ShapeElement> getShapeElementsAt(@NotNull Point p) {
        List<SVGElement> elements = getElementsAt(p);
        List<ShapeElement> shapeElements = new ArrayList<ShapeElement>(elements.size());

        for(SVGElement element : elements) {
            if(element instanceof ShapeElement)
                shapeElements.add((ShapeElement) element);
        }

        return shapeElements;
    }

    /**
     * Extends {@link #getShapeElementsAt(java.awt.Point p)} by returning the IDs of ShapeElements
     *
     * @param p point to look at
     * @return List of all IDs, anonymous ShapeElements are skipped
     */
    @NotNull
    public List<String> getShapeElementsIDsAt(@NotNull Point p) {

        List<String> ids = new ArrayList<String>();
        List<ShapeElement> shapeElements = getShapeElementsAt(p);

        for(ShapeElement shapeElement : shapeElements) {
            String id = shapeElement.getId();
            if(id != null)
                ids.add(id);
        }

        return ids;
    }

    /**
     * Retrieves every element at a specific location from the SVG picture including
     * groups and so on
     *
     * @param p point to look at
     * @return List of all elements hit at the point
     */
    @NotNull
    public List<SVGElement> getElementsAt(@NotNull Point p) {
        List<SVGElement> result = new ArrayList<SVGElement>(4);
        List foundTargetsList;

        try {
            foundTargetsList = myDiagram.pick(p, true, null);
        }
        catch (SVGException e) { return result; }

        // One element defined by an complete path in the DOM model is represented by exactly one List
        for(Object target : foundTargetsList) {

            // Ignore non registered list
            if(!(target instanceof List))
                continue;

            // Retrieve and add last element of the search path - the element the user "hits"
            List targetList = (List)target;
            // Each picked entry is the path from the root down. Its last element is the one
            // actually hit.
            Object lastElement = targetList.get(targetList.size() - 1);
            if(lastElement instanceof SVGElement)
                result.add((SVGElement)lastElement);
        }

        return result;
    }

    /**
     * Retrieves the first group-element that has no ID ("markerGroup") which serves to collect all
     * markers in the SVG-DOM-model - this group gets dynamically updated, it may not exist
     * which results in returning an <code>null</code> element
     * @return  Returns the Group-Element the contains the Markers and has no ID, if such group exists,
     *          <code>null</code> otherwise
     */
    @Nullable
    public Group getMarkerGroup() {
        // The temp group has an id, so it never qualifies. The first group without an id wins.
        List<Group> topGroups = getTopGroups();
        for(Group topGroup : topGroups) {
            if(topGroup.getId() == null)
                return topGroup;
        }
        return null;
    }

    /**
     * Retrieves all Group elements of the top stack, which may be iterated to search for
     * a group with an specific ID etc.
     *
     * @return  List of Group elements contained in the diagram root.
     */
    @NotNull
    public List<Group> getTopGroups() {
        SVGRoot rootElement = this.getDiagram().getRoot();
        List<Group> foundGroups = new ArrayList<Group>(5);

        for(Object element : rootElement.getChildren(null)) {
            if(element instanceof Group)
                foundGroups.add((Group)element);
        }

        return foundGroups;
    }


    public URI getXMLBase() {
        return myDiagram.getXMLBase();
    }

    public SVGUniverse getUniverse() {
        return myDiagram.getUniverse();
    }

    public SVGRoot getRoot() {
        return myDiagram.getRoot();
    }

    /**
     * Prints the coordinates of an specific BoundingBox ShapeElement
     * to the console
     */
    private void outputSizeOf(@NotNull ShapeElement shapeElement) {
        float linkStartX = shapeElement.getPresAbsolute("x").getFloatValue() * myDiagram.getWidth();
        float linkStartY = shapeElement.getPresAbsolute("y").getFloatValue() * myDiagram.getHeight();
        float linkEndX = linkStartX + shapeElement.getPresAbsolute("width").getFloatValue() * myDiagram.getWidth();
        float linkEndY = linkStartY + shapeElement.getPresAbsolute("height").getFloatValue() * myDiagram.getHeight();

        System.out.println(linkStartX + " " + linkStartY + " " + linkEndX + " " + linkEndY);
    }


    @Nullable
    public ShapeElement getShapeElement(@NotNull String id) {
        Group markerGroup = getMarkerGroup();
        if(markerGroup == null)
            return null;

        for(Object childObj : markerGroup.getChildren(null)) {

            // Only direct children of the marker group are searched. The first matching id is
            // returned.
            if(childObj instanceof ShapeElement && id.equals(((ShapeElement)childObj).getId()))
                return ((ShapeElement)childObj);
        }
        return null;
    }

    public void setEdited() {
        myIsEdited = true;

        if(myAutoUploadOnChange)
            ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadCurrentSketch();
                    } catch (final IOException e) {
                        ApplicationManager.getApplication().invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(null,
                                        "Could not update sketch on the server.\nReason:\n\n" + e.getMessage());
                            }
                        });
                    }
                }
            });
    }

    public boolean isEdited() {
        return myIsEdited;
    }

    public void setAutoUploadOnChange(boolean autoUpload) {
        this.myAutoUploadOnChange = autoUpload;
    }

    public boolean uploadCurrentSketch() throws IOException{

        // When no changes were made, skip upload
        if(!this.isEdited())
            return true;

        // Marked as not edited before the export, so an edit made while this upload runs is
        // uploaded by its own upload. Success only when the third response entry is "200"; any
        // other response marks the diagram edited again, so the next upload tries again.
        myIsEdited = false;
        String [] response = SketchlinkServerRESTUtil.updateSVG(this, null);
        if(response == null || !"200".equals(response[2])) {
            myIsEdited = true;
            return false;
        }
        return true;
    }

    public boolean uploadCurrentSketch(@NotNull String serverURL) throws IOException{

        // When no changes were made, skip upload
        if(!this.isEdited())
            return true;


        // Same rule as the upload without a URL, but sent to the given server.
        myIsEdited = false;
        String [] response = SketchlinkServerRESTUtil.updateSVG(serverURL, this, null);
        if(response == null || !"200".equals(response[2])) {
            myIsEdited = true;
            return false;
        }
        return true;
    }

    public void updateTime() {
        synchronized (myDiagram) {
            try {
                this.getDiagram().updateTime(0);
            } catch (SVGException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Shows one sketch, an SVG diagram, as a preview item. It loads the SVG into an SVGUniverse, wraps
 * the diagram in an SVGDiagramEx inside an SVGPreviewContainer, and registers the diagram's shape
 * IDs with the SketchlinkManager under the sketch's anchor ID. When the container reports a new
 * selected "ID", the annotation switches to that anchor's description and the code highlighter
 * marks the local anchors linked to it. The highlighted-ID set is handed to the diagram by
 * updateSVGElementColors, which runs again after every diagram swap or highlight change.
 * Registered listeners receive "uri" and "timeOfLastAccess" change events.
 */
package plg.ui.preview;

import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ConcurrentHashSet;
import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGUniverse;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorC;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchMetadataTypeS;
import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;
import plg.tools.slGuiTools;
import plg.ui.overlay.CodeHighlighter;
import plg.ui.preview.svgwrapper.SVGDiagramEx;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.ui.preview.svgwrapper.SVGPreviewContainer;

public class PreviewSketch implements PreviewItem, DataProvider {

    /**
     * Anchor of the sketch itself; its anchor ID is what every contained shape ID is registered
     * against.
     */
    @NotNull private final RemoteLinkAnchorS myTopSketchAnchor;
    @NotNull private final PreviewManager myManager;

    @NotNull private final SVGPreviewContainer svgPreviewContainer;

    /**
     * Concurrent set of IDs to color as linked. setHighlightedIDs refills this one instance in
     * place, so the reference returned by getHighlightedIDs stays current.
     */
    private final Set<String> highlightedIDs = new ConcurrentHashSet<>();

    @Nullable
    private LinkAnchor myLinkedAnchor;

    //stuff for interfacing between SVGPanel and SVGUniverse
    @Nullable
    private SVGUniverse myUniverse;
    /**
     * URI under which the current SVG was loaded into myUniverse; null after clear() or after a
     * failed load in setRemoteLocation.
     */
    @Nullable
    private URI mySvgUri;

    //==============================================================================================
    // Setup related stuff


    @NotNull private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Milliseconds since the epoch. It stays 0 for sketches built with the first constructor until
     * getPanel or getSVGPanelExt is called.
     */
    private long timeOfLastAccess;

    /**
     * Builds a placeholder sketch with a fresh random "s-" anchor ID, showing the bundled tux
     * image and the source anchor's description. It registers no shape IDs and adds no listeners.
     */
    public PreviewSketch(@NotNull final PreviewManager manager, @NotNull final RemoteLinkAnchorC sourceAnchor) {
        myManager = manager;
        myTopSketchAnchor = new RemoteLinkAnchorS("s-" + UUID.randomUUID(), manager.getProject());
        // Using the shared cache universe here means a later setRemoteLocation creates a new
        // universe instead of clearing the cache.
        myUniverse = SVGCache.getSVGUniverse();
        mySvgUri = myUniverse.loadSVG(PreviewSketch.class.getResource("/plg/ui/icons/tux.svg"));
        svgPreviewContainer = new SVGPreviewContainer(new SVGDiagramEx(myUniverse.getDiagram(mySvgUri),
                manager.getProject()), sourceAnchor.getProject());
        svgPreviewContainer.setAnnotation(sourceAnchor.getDescription());
    }

    public PreviewSketch(@NotNull final PreviewManager manager,
                         @NotNull RemoteLinkAnchorS sketchAnchor,
                         @Nullable LinkAnchor referencedAnchor) {
        myManager = manager;
        myTopSketchAnchor = sketchAnchor;
        myLinkedAnchor = referencedAnchor;
        updateTimeOfLastAccess();

        // Each such sketch gets its own universe, so clear() and setRemoteLocation can drop its
        // cached data without touching the SVGCache.
        myUniverse = new SVGUniverse();
        //Tux by default.
        @Nullable URL previewLocation = myTopSketchAnchor.getPreviewLocation();
        if(previewLocation == null) previewLocation = PreviewSketch.class.getResource("/plg/ui/icons/tux.svg");
        mySvgUri = myUniverse.loadSVG(previewLocation);

        SVGDiagramEx svgDiagramEx = new SVGDiagramEx(myUniverse.getDiagram(mySvgUri), myManager.getProject());
        svgPreviewContainer = new SVGPreviewContainer(svgDiagramEx, sketchAnchor.getProject());
        svgPreviewContainer.setAnnotation(getDefaultTitle());

        //add all shapes of this top sketch to the sketch manager
        for(String shapeID : svgPreviewContainer.getDiagram().getContainedIDs()){
            // Records each shape ID of the diagram against this sketch's anchor ID, once per
            // contained ID.
            SketchlinkManager.getInstance(sketchAnchor.getProject()).addRemote(shapeID, myTopSketchAnchor.getAnchorId(), myManager.getProject());
        }

        // Hands the still empty highlight set to the freshly built diagram.
        updateSVGElementColors();


        // With no shape selected, any change on the sketch anchor restores the default titles. If
        // the event source is a RemoteLinkAnchor whose ID equals the selected shape ID, its
        // description is shown instead; every other event is ignored.
        PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Object source = evt.getSource();

                if (svgPreviewContainer.getCurrentID() == null) {
                    // The cast selects the String overload, which on null shows both the long and
                    // the short default title.
                    updateDescription((String) null);
                    return;
                }

                if (source instanceof RemoteLinkAnchor && ((RemoteLinkAnchor) source).getAnchorId().equals(svgPreviewContainer.getCurrentID())) {
                    updateDescription((RemoteLinkAnchor) source);
                    return;
                }
            }

        };


        sketchAnchor.addPropertyChangeListener(listener);

        // On each "ID" change, the annotation is refreshed and all code marks are removed before
        // new ones are set. Deselecting (null ID) or selecting a shape with no known anchor
        // therefore leaves the code unmarked.
        svgPreviewContainer.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(@NotNull PropertyChangeEvent evt) {
                if ("ID".equals(evt.getPropertyName())) {
                    //show additional information
                    updateDescription((String) evt.getNewValue());

                    //update the highlight on the code
                    CodeHighlighter.getInstance(myTopSketchAnchor.getProject()).unmarkAllRanges();
                    if(evt.getNewValue() == null)
                        return;

                    String currentID = (String) evt.getNewValue();
                    LinkAnchor knownAnchor = SketchlinkManager
                            .getInstance(myManager.getProject()).getKnownAnchor(currentID);

                    if (knownAnchor == null)
                        return;

                    Set<LocalLinkAnchor> codeHighlight = new HashSet<>();

                    for (Pair<LinkAnchor, Boolean> booleanPair : SketchlinkManager
                            .getInstance(myManager.getProject()).getLinksFor(knownAnchor)) {
                        // Null pairs are skipped. Only links whose Boolean is false and whose
                        // target is a LocalLinkAnchor are marked. Example: (local A, false),
                        // (local B, true), (remote C, false) marks only A.
                        if(booleanPair == null ||
                                booleanPair.second ||
                                !(  booleanPair.first instanceof LocalLinkAnchor))
                            continue;

                        codeHighlight.add((LocalLinkAnchor)booleanPair.first);
                    }
                    CodeHighlighter.getInstance(myTopSketchAnchor.getProject()).markCode(codeHighlight);
                }

            }
        });

    }

    private void updateDescription(@NotNull RemoteLinkAnchor anchor){
        svgPreviewContainer.setAnnotation(anchor.getDescription());
    }


    /**
     * Picks the annotation for a selected ID. Null gives the default titles. An unknown ID gives
     * the bundle's no-description text. A known anchor that is not remote gives "Invalid Anchor",
     * and a remote anchor gives its own description.
     */
    private void updateDescription(@Nullable String currentID){
        if(currentID == null){

            svgPreviewContainer.setAnnotation(getDefaultTitle(), getDefaultShortTitle());
            return;
        }

        LinkAnchor knownAnchor = SketchlinkManager.getInstance(myManager.getProject()).getKnownAnchor(currentID);

        if(!(knownAnchor instanceof RemoteLinkAnchor)){
            svgPreviewContainer.setAnnotation(knownAnchor != null ? "Invalid Anchor" : slApplicationState.RESOURCE_BUNDLE.getString("no.description.available"));
            return;
        }

        updateDescription((RemoteLinkAnchor)knownAnchor);

    }

    /**
     * One-line form of getDefaultTitle, used as the short annotation. Fields are trimmed only to
     * test for blanks and are appended untrimmed. Example: timestamp "T", blank title and authors
     * "A" give "T [Title was not set] (A)".
     */
    @NotNull private String getDefaultShortTitle() {
        SketchMetadataTypeS metadata = myTopSketchAnchor.getMetadata();
        if(metadata == null) return "No information available.";
        StringBuilder sb = new StringBuilder();
        if(!metadata.getTimestamp().trim().isEmpty()){
            sb.append(metadata.getTimestamp());
            sb.append(" ");
        }
        if(!metadata.getTitle().trim().isEmpty()){
            sb.append("\"");
            sb.append(metadata.getTitle());
            sb.append("\" ");
        } else {
            sb.append("[Title was not set] ");
        }
        if(!metadata.getAuthors().trim().isEmpty()){
            sb.append("(");
            sb.append(metadata.getAuthors());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Builds Date, Title and Authors lines. Blank date or authors are left out, but a blank title
     * still yields the "[Title was not set]" line. The Authors line has no trailing newline.
     */
    @NotNull private String getDefaultTitle() {
        SketchMetadataTypeS metadata = myTopSketchAnchor.getMetadata();
        if(metadata == null) return "No information available.";
        StringBuilder sb = new StringBuilder();
        if(!metadata.getTimestamp().trim().isEmpty()){
            sb.append("Date: ");
            sb.append(metadata.getTimestamp());
            sb.append("\n");
        }
        if(!metadata.getTitle().trim().isEmpty()){
            sb.append("Title: \"");
            sb.append(metadata.getTitle());
            sb.append("\"\n");
        } else {
            sb.append("[Title was not set]\n");
        }
        if(!metadata.getAuthors().trim().isEmpty()){
            sb.append("Authors: ");
            sb.append(metadata.getAuthors());
        }
        return sb.toString();
    }

    //==============================================================================================
    // Utilities

    private URL currentRemoteUrl;
    /**
     * Loads the sketch at url and swaps it into the container; a repeat call with the URL already
     * shown returns at once. On success, the new shape IDs are registered, highlights are
     * reapplied, the panel is repainted and a "uri" event carries the old and new URI.
     */
    @Override
    public void setRemoteLocation(@NotNull URL url) {
        if(url.equals(currentRemoteUrl)){
            return;
        }

        final URI oldUri = mySvgUri;
        // The URL is recorded before the load result is known; a failed load forgets it again,
        // so a later call with this URL loads it anew.
        currentRemoteUrl = url;

        SVGPanelExt svgPanelExt = svgPreviewContainer.getSVGPanel();

        //if we had a previous universe, clear all its cached data; keep cache if we are working with the default universe
        //This fieldname is not 100% accurate - when there is no remote universe class it stores the SVGCache's universe
        if(myUniverse != null && myUniverse != SVGCache.getSVGUniverse()){
            myUniverse.clear();
        }else{
            //create new universe and get the SVGPanel to use it
            myUniverse = new SVGUniverse();
            // Only a newly created universe is handed to the panel. In the clear() branch, the
            // panel's universe is left as it is.
            svgPanelExt.setSvgUniverse(myUniverse);
        }

        //load the new sketch into the universe
        mySvgUri = myUniverse.loadSVG(url);

        // A null URI signals a failed load. The container keeps its previous diagram, and no "uri"
        // event is fired.
        if (mySvgUri == null) {
            currentRemoteUrl = null;
            slGuiTools.ShowNotificationAtBottom("Received an invalid Sketch-URL or the Server is currently not available.",
                    getAnchorOfSketch().getProject(), MessageType.ERROR);
            return;
        }

        SVGDiagramEx svgDiagramEx = new SVGDiagramEx(myUniverse.getDiagram(mySvgUri), myManager.getProject());
        svgPreviewContainer.setDiagram(svgDiagramEx);

        //add all shapes of this remote sketch to the sketch manager
        for(String shapeID : svgDiagramEx.getContainedIDs()){
            SketchlinkManager.getInstance(myManager.getProject()).addRemote(shapeID, myTopSketchAnchor.getAnchorId(), myManager.getProject());
        }
        // Must come after setDiagram, because the highlight set is passed to whichever diagram the
        // container holds at that moment.
        updateSVGElementColors();

        //repaint the panel to show the new diagram
        svgPanelExt.repaint();

        // notify registered listeners
        propertyChangeSupport.firePropertyChange("uri", oldUri, mySvgUri);

    }

    private void updateSVGElementColors() {
        SVGDiagramEx svgDiagramEx = svgPreviewContainer.getDiagram();
        // Passes the field itself. setHighlightedIDs refills it in place and then calls this
        // again, so the diagram is updated after each change.
        svgDiagramEx.setLinkedIDs(highlightedIDs);
    }

    @Override
    @NotNull
    public JPanel getPanel() {
        // Handing out the panel counts as an access: it refreshes the timestamp and may fire
        // "timeOfLastAccess".
        updateTimeOfLastAccess();
        return svgPreviewContainer.getRootPanel();
    }

    @NotNull
    public SVGPreviewContainer getSVGPreviewContainer() {
        // Unlike getPanel and getSVGPanelExt, this accessor does not count as an access.
        return svgPreviewContainer;
    }

    @NotNull
    public SVGPanelExt getSVGPanelExt() {
        updateTimeOfLastAccess();
        return svgPreviewContainer.getSVGPanel();
    }

    @Override
    @NotNull
    public Set<String> getHighlightedIDs() {
        return highlightedIDs;
    }

    /**
     * Replaces the contents rather than the set. Passing the set from getHighlightedIDs as ids
     * clears it first, leaving it empty.
     */
    @Override
    public void setHighlightedIDs(@NotNull Set<String> ids) {
        highlightedIDs.clear();
        highlightedIDs.addAll(ids);
        updateSVGElementColors();
    }

    /**
     * Intersects the diagram's contained IDs with the highlighted set. Example: contained {a,b,c}
     * and highlighted {b,x} give {b}. Reaching the diagram through getSVGPanelExt also refreshes
     * the access time.
     */
    @NotNull
    @Override
    public Set<String> getHighlightedIDsInThisItem() {
        SVGDiagramEx diagramEx = getSVGPanelExt().getDiagramEx();
        Set<String> containedIDs = diagramEx.getContainedIDs();

        Set<String> result = new HashSet<String>(containedIDs.size());

        for (String containedID : containedIDs) {
            if(highlightedIDs.contains(containedID))
                result.add(containedID);
        }
        return result;
    }

    @Override
    @NotNull
    public RemoteLinkAnchorS getAnchorOfSketch() {
        return myTopSketchAnchor;
    }

    @Override
    public long getTimeOfLastAccess() {
        return timeOfLastAccess;
    }

    /**
     * The values are boxed to Long, and PropertyChangeSupport skips the event when old and new are
     * equal. Two calls within the same millisecond therefore send only one event.
     */
    private void updateTimeOfLastAccess(){
        long currentTimeMillis = System.currentTimeMillis();
        long oldval = timeOfLastAccess;
        timeOfLastAccess = currentTimeMillis;
        propertyChangeSupport.firePropertyChange("timeOfLastAccess", oldval, currentTimeMillis);
    }

    /**
     * Drops only a universe this sketch owns. With the shared cache universe, the reference stays
     * and only the URI is reset. The container and its diagram are not touched.
     */
    @Override
    public void clear() {
        //if we have a previous universe, clear its cached data; keep cache if we are working with the default universe
        if(myUniverse != null && myUniverse != SVGCache.getSVGUniverse()){
            myUniverse.clear();
            myUniverse = null;
        }
        mySvgUri = null;
    }

    //==============================================================================================
    // Listeners

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    //==============================================================================================
    // Interface Forwarding

    @Override
    public void setWidth(int width, int scrollBarWidth) {
        svgPreviewContainer.setWidth(width, scrollBarWidth);
    }

    @Override
    public void setToolWindowMode(boolean active) {
        svgPreviewContainer.setToolWindowMode(active);
    }

    @Override
    public void setEditMode(boolean active) {
        svgPreviewContainer.setEditMode(active);
    }

    /**
     * Returns this item for DATA_KEY and null for every other data ID.
     */
    @Nullable
    public Object getData(@NonNls String dataId) {
        if(DATA_KEY.is(dataId)){
            return this;
        }
        return null;
    }

}

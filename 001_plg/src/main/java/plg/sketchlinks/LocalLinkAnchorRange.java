package plg.sketchlinks;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocTag;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.overlay.OverlayElement;
import plg.overlay.SketchlinkOverlayManager;
import plg.tools.slToolBox;
import plg.ui.overlay.SketchlinkOverlayElementImpl;
import plg.ui.overlay.slOverlayElementBuilder;

/**
 * A combined anchor for specifying a range of a source document.
 * The range is determined from the two single existing anchors when created.
 */
public class LocalLinkAnchorRange implements LocalLinkAnchor {
    /**
     * The left icon is what getImageIcon returns for the range; the right icon is used only for
     * the right overlay element.
     */
    private static final ImageIcon myIcon = new ImageIcon(slToolBox.iconToImage(IconLoader.getIcon("/plg/ui/icons/iconRangeAnchor_left2.png")));
    private static final ImageIcon myIconRight = new ImageIcon(slToolBox.iconToImage(IconLoader.getIcon("/plg/ui/icons/iconRangeAnchor_right2.png")));

    /**
     * Never null. Every single-valued query (tag, id, metadata, document, project) is answered by
     * this anchor.
     */
    @NotNull private LocalLinkAnchor startAnchor;
    /**
     * Null when the other anchor lies in a different document, or the start anchor has no
     * document; the range then covers only the start anchor's target.
     */
    @Nullable private LocalLinkAnchor endAnchor;
    private SketchlinkOverlayElementImpl overlayElement_left;    // left element - returned in getOverlayElement()
    private SketchlinkOverlayElementImpl overlayElement_right;   // right element - should never be returned in getOverlayElement()

    @NotNull private PropertyChangeSupport propertyChangeSupport;

    /**
     * creates a new LocalLinkAnchorRange with a start and an end link anchor
     * @param startAnchor the start (left) anchor
     * @param endAnchor the end (right) anchor
     */
    public LocalLinkAnchorRange(@NotNull LocalLinkAnchor startAnchor, @NotNull LocalLinkAnchor endAnchor) {
        // This must exist before the loop below, which moves the anchors' listeners onto it.
        propertyChangeSupport = new PropertyChangeSupport(this);

        //registering all PropertyChangeListener of the two individual anchors
        //and removing them from there
        Set<PropertyChangeListener> listeners = new HashSet<>(startAnchor.getPropertyChangeListeners());
        // The set makes a listener registered on both anchors appear only once on the range.
        listeners.addAll(endAnchor.getPropertyChangeListeners());

        // Removed from both anchors, these listeners now hear only the range's events, not
        // separate ones from each side.
        for(PropertyChangeListener listener: listeners) {
            propertyChangeSupport.addPropertyChangeListener(listener);
            startAnchor.removePropertyChangeListener(listener);
            endAnchor.removePropertyChangeListener(listener);
        }

        //set left anchor to the one with smaller offset
        boolean keepOrder = startAnchor.getAnchorRange().getStartOffset() <= endAnchor.getAnchorRange().getEndOffset();
        // The anchors are swapped only when the first one starts after the second one ends; e.g.
        // start 40 against end 30 puts the second anchor on the left.
        this.startAnchor = keepOrder ? startAnchor : endAnchor;
        // couldMatch reads this.startAnchor, so it must be assigned on the line above first.
        this.endAnchor = couldMatch(keepOrder ? endAnchor : startAnchor);

        PsiDocTag anchorTag = this.startAnchor.getAnchorTag();
        PsiDocTag endAnchorTag = this.endAnchor != null ? this.endAnchor.getAnchorTag() : null;

        // Without a start tag no overlay elements are built; without an end tag (or end anchor)
        // only the left one is, and the right one follows when addAnchor sets a right anchor.
        if (anchorTag == null)
            System.out.println("Error: LocalLinkAnchorRange was created with invalid startAnchor! " + this.startAnchor.getAnchorId() );
        else {
            overlayElement_left = new slOverlayElementBuilder(this, anchorTag).build();
            if (endAnchorTag != null) {
                overlayElement_right = new slOverlayElementBuilder(this, endAnchorTag, myIconRight, this.endAnchor).build();
                //register the right one
                overlayElement_right.setImageIcon(myIconRight);
                // Only the right element is registered here; the left one is handed out through
                // getOverlayElement.
                SketchlinkOverlayManager.getInstance(getProject()).addItem(overlayElement_right);
            }
        }
    }

    /**
     * takes the right icon off the editors when the range is dropped; the left one goes with its tag
     */
    public void removeRightOverlay() {
        PsiElement element = overlayElement_right != null ? overlayElement_right.getPositionalElement() : null;
        if (element != null)
            SketchlinkOverlayManager.getInstance(getProject()).removeItem(overlayElement_right, element.getContainingFile());
    }

    /**
     * @return the given anchor if it lies in the same document as the start anchor, otherwise null
     */
    @Nullable
    private LocalLinkAnchor couldMatch(@NotNull LocalLinkAnchor otherAnchor) {
        Document document = startAnchor.getDocument();
        if (document == null) {
            return null;
        }

        // An end anchor without a document never matches.
        return document.equals(otherAnchor.getDocument()) ? otherAnchor : null;
    }

    /**
     * replaces an invalid start anchor by the new anchor, otherwise uses the new anchor
     * as the right one if it lies further right or none exists yet, and as the left one
     * if it lies further left; the start anchor then becomes the right one if none exists yet
     * @param anchor the anchor to be added
     */
    public void addAnchor(@NotNull LocalLinkAnchor anchor) {
        // The new anchor replaces the left one directly, without a document check and without
        // moving the overlay.
        if (!startAnchor.isValid()) { //replace invalid left anchor
            startAnchor = anchor;
            return;
        }
        LocalLinkAnchor sideAnchor = couldMatch(anchor);
        if(sideAnchor == null || !anchor.isValid())
            return;
        // The right anchor changes only when the new anchor starts strictly further right; an
        // equal offset keeps the current one. With no right anchor yet, a new anchor left of the
        // start anchor makes the start anchor the right one.
        if (endAnchor == null || endAnchor.getAnchorRange().getStartOffset() < anchor.getAnchorRange().getStartOffset()) {
            endAnchor = startAnchor.getAnchorRange().getStartOffset() > anchor.getAnchorRange().getStartOffset() ? startAnchor : anchor;
            PsiDocTag endAnchorTag = endAnchor.getAnchorTag();
            if (overlayElement_right != null)
                overlayElement_right.setAnchorForPosition(endAnchor);
            else if (endAnchorTag != null) {
                overlayElement_right = new slOverlayElementBuilder(this, endAnchorTag, myIconRight, endAnchor).build();
                SketchlinkOverlayManager.getInstance(getProject()).addItem(overlayElement_right);
            }
        }
        if (startAnchor.getAnchorRange().getStartOffset() > anchor.getAnchorRange().getStartOffset()) {
            startAnchor = anchor;
            PsiDocTag anchorTag = anchor.getAnchorTag();
            if (overlayElement_left != null)
                overlayElement_left.setAnchorForPosition(startAnchor);
            else if (anchorTag != null)
                overlayElement_left = new slOverlayElementBuilder(this, anchorTag).build();
        }
    }
    /**
     * @return the corresponding PsiDocTag
     */
    @Override
    @Nullable
    public PsiDocTag getAnchorTag() {
        return startAnchor.getAnchorTag();
    }

    /**
     * @return the anchor range within the doc's comment
     */
    @Override
    @NotNull
    public TextRange getAnchorRange() {
        return startAnchor.getAnchorRange();
    }

    /**
     * @return the covered range in the corresponding java code
     */
    @Override
    @NotNull
    public TextRange getTargetRange() {
        // The range spans from the start of the left target to the end of the right one; e.g.
        // targets [10,20) and [50,80) give [10,80).
        return endAnchor != null ? new TextRange(startAnchor.getTargetRange().getStartOffset(), endAnchor.getTargetRange().getEndOffset())
                                 : startAnchor.getTargetRange();
    }

    /**
     * @return the containing document
     */
    @Override
    @Nullable
    public Document getDocument() {
        return startAnchor.getDocument();
    }

    /**
     * @return the saved MD5 value
     */
    @Override
    @NotNull
    public String getSavedMD5() {
        return startAnchor.getSavedMD5();
    }

    /**
     * updates the anchor's MD5 value with its current range content
     */
    @Override
    public void updateMD5() {
        startAnchor.updateMD5();
    }

    @Override
    public void updateAnchorTag(@NotNull PsiDocTag newAnchor) {
        //only update the left one
        PsiDocTag endTag;
        // The left tag is updated only when there is no end tag, or the end tag lies in the same
        // file as the new tag; otherwise the call does nothing.
        if (endAnchor == null || (endTag = endAnchor.getAnchorTag()) == null || endTag.getContainingFile().equals(newAnchor.getContainingFile())) {
            startAnchor.updateAnchorTag(newAnchor);
            if (overlayElement_left == null)
                overlayElement_left = new slOverlayElementBuilder(this, newAnchor).build();
            else
                overlayElement_left.setPositionalElement(newAnchor.getContainingComment());
        }
        else return;
    }

    @Override
    @Nullable
    public PsiElement getTargetElement() {
        return startAnchor.getTargetElement();
    }

    @Override
    public boolean isTargetUnchanged(boolean update) {
        // Both sides must be unchanged.
        return startAnchor.isTargetUnchanged(update) && (endAnchor == null || endAnchor.isTargetUnchanged(update));
    }

    @Override
    public boolean isValid() {
        return startAnchor.isValid();
    }

    @Override
    public void invalidate() {
        startAnchor.invalidate();
    }

    @Override
    public boolean isAnchorEqualTo(@NotNull PsiDocTag docTag) {
        // A tag matches if it belongs to either side.
        return startAnchor.isAnchorEqualTo(docTag) || (endAnchor != null && endAnchor.isAnchorEqualTo(docTag));
    }

    @Override
    @Nullable
    public SketchMetadataTypeC getCurrentMetaData() {
        // The "range" target type is set only when an end anchor exists.
        SketchMetadataTypeC currentMetaData = startAnchor.getCurrentMetaData();
        if(currentMetaData != null && endAnchor != null)
            currentMetaData.setTargetType("range");
        return currentMetaData;
    }

    @Override
    public SketchMetadataTypeC getMetadata() {
        return startAnchor.getMetadata();
    }

    /**
     * Metadata equal to the current one fires no event. Otherwise both anchors receive the same
     * object.
     */
    @Override
    public void setMetadata(@NotNull SketchMetadataTypeC metadata) {
        //check if  metadata really changes
        if(metadata.equals(startAnchor.getMetadata())) {
            return;
        }

        //else update metadata
        SketchMetadataTypeC oldValue = startAnchor.getMetadata();
        startAnchor.setMetadata(metadata);
        if(endAnchor != null)
            endAnchor.setMetadata(metadata);
        // The event comes from the range's own support, which holds the listeners taken from both
        // anchors.
        propertyChangeSupport.firePropertyChange("sketchlink.sketchMetadata", oldValue, startAnchor.getMetadata());
    }

    @Override
    @NotNull
    public OverlayElement getOverlayElement() {
        return overlayElement_left;
    }

    @Override
    @Nullable
    public SketchMetadataTypeC getCurrentMetaDataIfUpdated() {
        SketchMetadataTypeC current = getCurrentMetaData();
        // Null means either no current metadata or nothing has changed.
        if(current != null)
            return current.equals(getMetadata()) ? null : current;
        else
            return null;
    }

    @Override
    @NotNull
    public Project getProject() {
        return startAnchor.getProject();
    }

    @NotNull
    @Override
    public String getAnchorId() {
        return startAnchor.getAnchorId();
    }

    @Override
    public void setAnchorId(@NotNull String id) {
        startAnchor.setAnchorId(id);
        // Both anchors keep the same id.
        if (endAnchor != null) endAnchor.setAnchorId(id);
    }

    @Override
    @NotNull
    public String getDescription() {
        return startAnchor.getDescription();
    }

    @Override
    @NotNull
    public AnchorTypes getAnchorType() {
        return startAnchor.getAnchorType();
    }

    @Override
    @NotNull
    public ImageIcon getImageIcon() {
        return myIcon;
    }

    /**
     * jumps to the start anchor
     */
    @Override
    public void navigateTo() {
        startAnchor.navigateTo();
    }

    @Override
    @Nullable
    public LinkAnchor getParent() {
        return startAnchor.getParent();
    }

    /**
     * adds a PropertyChangeListener that reacts on changes of the metadata
     * @param listener the PropertyChangeListener to be added
     */
    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * removes a previously added PropertyChangeListener
     * @param listener the PropertyChangeListener to be removed
     */
    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener){
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * @return the PropertyChangeListeners that are registered to react on changes to metadata
     */
    @Override
    @NotNull
    public List<PropertyChangeListener> getPropertyChangeListeners() {
        // Returns a fresh list; changing it does not affect registrations.
        return new ArrayList<PropertyChangeListener>(Arrays.asList(propertyChangeSupport.getPropertyChangeListeners()));
    }

    @Override
    public int compareTo(LocalLinkAnchor o) {
        //same anchor or contained
        if(equals(o) || startAnchor.equals(o))
            return 0;

        //else change order according to start element of range
        return startAnchor.compareTo(o);
    }
}

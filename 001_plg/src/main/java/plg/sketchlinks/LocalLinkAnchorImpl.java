/*
 * Links a sketch to a javadoc tag and to the code element that tag refers to, holding both through
 * smart pointers so they survive edits. The constructor reads the tag's id and hash, creates both
 * pointers and builds the overlay element. getAnchorTag and getTargetElement recover from stale
 * pointers: the first searches the containing comment for a tag with the same id, and the second
 * resolves the target again from the tag. Metadata taken from the live code is compared with the
 * metadata stored through setMetadata, and storing a change notifies property-change listeners.
 * compareTo orders anchors by file path, then by tag offset, and falls back to id.
 */
package plg.sketchlinks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocCommentOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocTag;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.overlay.OverlayElement;
import plg.tools.slGuiTools;
import plg.tools.slSearch;
import plg.tools.slToolBox;
import plg.ui.overlay.SketchlinkOverlayElementImpl;
import plg.ui.overlay.slOverlayElementBuilder;

public class LocalLinkAnchorImpl implements LocalLinkAnchor {
    private static final Logger LOG = Logger.getInstance(LocalLinkAnchorImpl.class);
    @NotNull
    private final Project project;
    /**
     * A smart pointer to the PsiDocTag which houses the anchor.
     */
    private SmartPsiElementPointer<PsiDocTag> myDocTagAnchor;

    /**
     * A smart pointer to the part within the document this anchor is assigned to
     */
    private SmartPsiElementPointer<PsiElement> myTargetElement;

    /**
     * the plain anchor holding id and type (no smart pointers)
     */
    private LinkAnchor myLinkAnchor;

    /**
     * Hash read from the tag, or "0" when the tag has none, so it is never null; updateMD5
     * refreshes it.
     */
    @NotNull
    private String myMD5hash;

    /**
     * Last value given to setMetadata; null until the first call. getCurrentMetaDataIfUpdated
     * compares against it.
     */
    private SketchMetadataTypeC myServerMetadata;

    /**
     * Built by updateAnchorTag on its first call and moved to the new tag on later calls.
     */
    private SketchlinkOverlayElementImpl overlayElement;

    /**
     * Fires "sketchlink.sketchMetadata" events with this anchor as source whenever setMetadata
     * stores a different value.
     */
    @NotNull
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Throws InvalidParameterException when the tag carries no sketchlink id, so every instance
     * starts with an id.
     */
    public LocalLinkAnchorImpl(@NotNull final PsiDocTag anchor, @NotNull final PsiElement referencedElement) {
        propertyChangeSupport = new PropertyChangeSupport(this);
        String id = SketchlinkManager.TOOLS.getSketchlinkTagID(anchor);
        if (id == null) {
            throw new InvalidParameterException("Tried creating a LocalLinkAnchor without a valid PsiDocTag " + anchor.getText());
        } else {
            this.myLinkAnchor = new LinkAnchorImpl(id, anchor.getProject());
        }
        // The two pointers must exist before any getter runs, because getAnchorTag,
        // getTargetElement and updateMD5 dereference them without null checks.
        updateAnchorTag(anchor);
        setTargetElement(referencedElement);

        String hash = SketchlinkManager.TOOLS.getSketchlinkTagMD5(anchor);
        // A missing hash is stored as "0" to keep the field non-null for getSavedMD5.
        this.myMD5hash = (hash == null) ? "0" : hash;

        project = anchor.getProject();
        overlayElement = new slOverlayElementBuilder(this, anchor).build();
    }

    @NotNull
    public Project getProject() {
        return this.project;
    }

    @Nullable
    public PsiDocTag getAnchorTag() {
        // The pointer yields null once the tag is deleted or cannot be restored, and the anchor
        // then counts as lost.
        PsiDocTag element = myDocTagAnchor.getElement();
        {
            if (element == null) {
                return null;
            }
            String sketchlinkTagID = SketchlinkManager.TOOLS.getSketchlinkTagID(element); // does the anchor tag still contain the same id we initialized this with?
            if (sketchlinkTagID == null) { // no, the tag may have been recreated during moving around
                PsiDocComment containingComment = element.getContainingComment(); // the containing comment will still have the valid anchor id
                if (containingComment == null) {
                    return null;
                } else {
                    for (PsiDocTag docTag : SketchlinkManager.TOOLS.getSketchlinkTags(containingComment)) { // find the tag that features our anchor id
                        sketchlinkTagID = SketchlinkManager.TOOLS.getSketchlinkTagID(docTag);
                        // A matching tag found in the comment replaces the stored pointer, so
                        // later calls take the fast path again.
                        if (getAnchorId().equals(sketchlinkTagID)) {
                            updateAnchorTag(docTag);
                            return docTag; // ok we found the new tag and updated our local reference
                        }
                    }
                    return null; // still nothing
                }
            }
            // A search is made only when the tag has no id. A tag with a different id is treated
            // as not ours, and no search is made.
            if (!sketchlinkTagID.equals(getAnchorId())) { // the id differs
                return null;
            }
            return element; // ok it does...
        }
    }

    /**
     * Returns (0,0) when the tag is lost. For a multi-line tag only the first line is covered: a
     * tag at offset 100 whose first line has 15 characters gives (100,115).
     */
    @NotNull
    public TextRange getAnchorRange() {
        PsiDocTag anchorTag = getAnchorTag();
        if (anchorTag == null) {
            return new TextRange(0, 0);
        }
        final String[] lines = anchorTag.getText().split("\n");
        if (lines.length < 2) {
            final TextRange tagRange = anchorTag.getTextRange();
            if (tagRange == null) {
                throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getAnchorRange must not return null");
            }
            return tagRange;
        }
        return new TextRange(anchorTag.getTextRange().getStartOffset(), anchorTag.getTextRange().getStartOffset() + lines[0].length());
    }

    /**
     * Prefers the name identifier, so a method highlights only its name rather than its whole
     * body. Otherwise it uses the element's full range, or (0,0) when the target is lost.
     */
    @NotNull
    public TextRange getTargetRange() {
        PsiElement targetElement = getTargetElement();
        if (targetElement == null) {
            return new TextRange(0, 0);
        }
        if (targetElement instanceof PsiNameIdentifierOwner) {
            PsiElement nameIdentifier = ((PsiNameIdentifierOwner) targetElement).getNameIdentifier();
            if (nameIdentifier != null) {
                final TextRange nameRange = nameIdentifier.getTextRange();
                if (nameRange == null) {
                    throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getTargetRange must not return null");
                }
                return nameRange;
            }
        }
        final TextRange targetRange = targetElement.getTextRange();
        if (targetRange == null) {
            throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getTargetRange must not return null");
        }
        return targetRange;
    }

    /**
     * @return the containing file from either anchor or target, depending on which one is valid.
     */
    @Nullable
    private PsiFile getPsiFile() {
        // The tag's file is tried first; the target's file is used only when the tag is missing or
        // invalid.
        PsiDocTag anchorTag = getAnchorTag();
        {
            if (anchorTag != null && anchorTag.isValid()) {
                return anchorTag.getContainingFile();
            } else {
                PsiElement targetElement = getTargetElement();
                {
                    if (targetElement != null && targetElement.isValid()) {
                        return targetElement.getContainingFile();
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the document this anchor is assigned to
     */
    @Nullable
    public Document getDocument() {
        final PsiFile psiFile = getPsiFile();
        if (psiFile == null) {
            return null;
        }
        return FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile());
    }

    @NotNull
    public String getSavedMD5() {
        String myMD5hash = this.myMD5hash;
        if (myMD5hash == null) {
            throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getSavedMD5 must not return null");
        }
        return myMD5hash;
    }

    /**
     * Reads the stored pointer directly, so unlike getAnchorTag it does not search for a moved
     * tag. The old hash is kept when the tag is gone or fails isValidID.
     */
    public void updateMD5() {
        PsiDocTag docTag = myDocTagAnchor.getElement();
        if (docTag == null) {
            return;
        }
        if (SketchlinkManager.TOOLS.isValidID(docTag)) {
            String hash = SketchlinkManager.TOOLS.getSketchlinkTagMD5(docTag);
            this.myMD5hash = (hash != null) ? hash : "0";
        }
    }

    /**
     * Replaces the tag pointer. The first call, from the constructor, builds the overlay, and
     * later calls only reposition it.
     */
    public void updateAnchorTag(@NotNull PsiDocTag newAnchor) {
        if (newAnchor == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'newAnchor' of plg/sketchlinks/LocalLinkAnchorImpl.updateAnchorTag must not be null");
        } else {
            this.myDocTagAnchor = SmartPointerManager.getInstance(newAnchor.getProject()).createSmartPsiElementPointer(newAnchor, newAnchor.getContainingFile());
            if (overlayElement == null) {
                overlayElement = new slOverlayElementBuilder(this, newAnchor).build();
            } else {
                overlayElement.setPositionalElement(newAnchor);
            }
        }
    }

    @Nullable
    public PsiElement getTargetElement() {
        // A live pointer is returned as is; the tag is consulted only when the target can no
        // longer be restored.
        PsiElement element = myTargetElement.getElement();
        if (element != null) {
            return myTargetElement.getElement();
        }
        PsiDocTag docTag = myDocTagAnchor.getElement();
        if (docTag == null) {
            return null;
        }
        // The target is resolved again from the tag and stored as a fresh pointer.
        // setTargetElement rejects a null argument.
        setTargetElement(SketchlinkManager.TOOLS.getReferencedPsiElement(docTag));
        return myTargetElement.getElement();
    }

    public void setTargetElement(@NotNull PsiElement referencedElement) {
        if (referencedElement == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'referencedElement' of plg/sketchlinks/LocalLinkAnchorImpl.setTargetElement must not be null");
        } else {
            this.myTargetElement = SmartPointerManager.getInstance(referencedElement.getProject()).createSmartPsiElementPointer(referencedElement, referencedElement.getContainingFile());
        }
    }

    @NotNull
    public String getAnchorId() {
        String anchorId = this.myLinkAnchor.getAnchorId();
        if (anchorId == null) {
            throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getAnchorId must not return null");
        }
        return anchorId;
    }

    /**
     * Changes only the id held by myLinkAnchor; the id text in the source tag stays as it is.
     */
    public void setAnchorId(@NotNull String id) {
        if (id == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'id' of plg/sketchlinks/LocalLinkAnchorImpl.setAnchorId must not be null");
        } else {
            myLinkAnchor.setAnchorId(id);
        }
    }

    /**
     * Strips a leading "Psi" and a trailing "Impl" from the implementation class name, so
     * PsiMethodImpl becomes "Method".
     */
    @NotNull
    private String getTypeName(@NotNull PsiElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'element' of plg/sketchlinks/LocalLinkAnchorImpl.getTypeName must not be null");
        } else {
            String typeName = element.getClass().getSimpleName();
            if (typeName.startsWith("Psi")) {
                typeName = typeName.substring(3);
            }
            if (typeName.endsWith("Impl")) {
                typeName = typeName.substring(0, typeName.length() - 4);
            }
            return typeName;
        }
    }

    /**
     * Builds a label such as: ExpressionStatement in Method "foo". A named target gives just
     * Method "foo".
     */
    @NotNull
    public String getDescription() {
        PsiElement element = this.getTargetElement();
        if (element == null) {
            return "Invalid anchor: " + this.getAnchorId();
        } else {
            String name = "";

            // walk up to the nearest named element
            PsiElement parentElement = element;
            // The parent step runs only while the current element is unnamed. The prefix uses the
            // original element's type and is added once. If no named ancestor exists, the result
            // ends with " in ". An unnamed element without a parent gives "".
            while (!(parentElement instanceof PsiNamedElement) && (parentElement = parentElement.getParent()) != null) {
                if (name.isEmpty()) {
                    name = this.getTypeName(element) + " in ";
                }
            }

            if (parentElement != null) {
                name += this.getTypeName(parentElement) + " \"" + ((PsiNamedElement) parentElement).getName() + "\"";
            }

            return name;
        }
    }

    @NotNull
    public LinkAnchor.AnchorTypes getAnchorType() {
        LinkAnchor.AnchorTypes anchorType = this.myLinkAnchor.getAnchorType();
        if (anchorType == null) {
            throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getAnchorType must not return null");
        } else {
            return anchorType;
        }
    }

    @NotNull
    public ImageIcon getImageIcon() {
        ImageIcon imageIcon = this.myLinkAnchor.getImageIcon();
        if (imageIcon == null) {
            throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getImageIcon must not return null");
        } else {
            return imageIcon;
        }
    }

    /**
     * Falls back from the target to the tag. When neither can be found, it shows a notification
     * instead of navigating.
     */
    public void navigateTo() {
        PsiElement element = this.getTargetElement();
        {
            if (element == null) {
                element = this.getAnchorTag();
                {
                    if (element == null) {
                        slGuiTools.ShowNotificationAtBottom("Couldn't navigate to anchor " + this.myLinkAnchor.getAnchorId() + " because location is unknown.", project);
                        return;
                    }
                }
            }
        }
        slSearch.browseToLocal(element);
    }

    /**
     * Returns false when the tag is gone. Otherwise it resolves the tag's current target and
     * compares it with the element read from the saved pointer before any update.
     */
    public boolean isTargetUnchanged(boolean update) {
        PsiDocTag docTag = myDocTagAnchor.getElement();
        if (docTag == null || !docTag.isValid()) {
            return false;
        }
        final PsiElement savedElement = myTargetElement.getElement();
        final PsiElement currentTarget = SketchlinkManager.TOOLS.getReferencedPsiElement(docTag);
        // With update true, or when the saved target is lost, the new target is stored. The result
        // still reflects the earlier value, so a change is reported once.
        if (update || savedElement == null) {
            setTargetElement(currentTarget);
        }
        return currentTarget.isEquivalentTo(savedElement);
    }

    /**
     * Requires a live, valid tag that also passes isValidID. The stored id is not consulted.
     */
    public boolean isValid() {
        PsiDocTag docTag = myDocTagAnchor.getElement();
        return docTag != null && docTag.isValid() && SketchlinkManager.TOOLS.isValidID(docTag);
    }

    /**
     * Clears the id by setting it to an empty string; the pointers and the overlay are kept.
     */
    public void invalidate() {
        this.setAnchorId("");
    }

    /**
     * Compares only the tag pointers, not ids or targets. Two anchors whose tags are both gone
     * count as equal.
     */
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            LocalLinkAnchorImpl that = (LocalLinkAnchorImpl) o;
            if (this.myDocTagAnchor.getElement() != null) {
                if (!this.myDocTagAnchor.equals(that.myDocTagAnchor)) {
                    return false;
                }
            } else if (that.myDocTagAnchor.getElement() != null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The tag is read inside a read action because PSI access requires one. The hash is 0 when the
     * tag is gone, matching equals, which treats such anchors as equal.
     */
    public int hashCode() {
        return ApplicationManager.getApplication().runReadAction(new Computable<Integer>() {
            @NotNull
            public Integer compute() {
                return myDocTagAnchor.getElement() != null ? myDocTagAnchor.getElement().hashCode() : 0;
            }
        });
    }

    /**
     * When our own tag is lost and the given tag carries our id, that tag is adopted and the
     * method returns true. Otherwise the result comes from PSI equivalence with our current tag.
     */
    @Override
    public boolean isAnchorEqualTo(@NotNull PsiDocTag docTag) {
        if (docTag == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'docTag' of plg/sketchlinks/LocalLinkAnchorImpl.isAnchorEqualTo must not be null");
        } else {
            final PsiDocTag myTag = getAnchorTag();
            String id = SketchlinkManager.TOOLS.getSketchlinkTagID(docTag);
            if (myTag == null) {
                if (id == null) {
                    return false;
                } else if (id.equals(getAnchorId())) { // docTag has got anchor id
                    updateAnchorTag(docTag);
                    return true;
                }
            }
            return docTag.isEquivalentTo(myTag);
        }
    }

    /**
     * Snapshots target type, name, relative path, parent id and project name under a read action.
     * It returns null when the anchor is invalid or the target cannot be found.
     */
    @Nullable
    public SketchMetadataTypeC getCurrentMetaData() {
        Computable<SketchMetadataTypeC> calculateResult = new Computable<SketchMetadataTypeC>() {
            @Nullable
            public SketchMetadataTypeC compute() {
                PsiElement target = getTargetElement();
                if (!isValid() || target == null) {
                    return null;
                }
                SketchMetadataTypeC result = new SketchMetadataTypeC();

                result.setTargetType(target.getClass().getSimpleName());
                // An empty simple name, as for an anonymous class, is stored as "unknown".
                if (result.getTargetType().isEmpty()) {
                    result.setTargetType("unknown");
                }
                int start = result.getTargetType().startsWith("Psi") ? 3 : 0;
                int end = result.getTargetType().endsWith("Impl") ? result.getTargetType().length()-4 : result.getTargetType().length();
                // For PsiPackageStatementImpl the end drops from 19 to 10, so substring(3,10)
                // gives "Package".
                end = result.getTargetType().endsWith("PackageStatementImpl") ? end - 9 : end;
                result.setTargetType(result.getTargetType().substring(start, end));

                // Only name-identifier owners and declaration statements whose first child is a
                // local variable get a name; everything else stores null.
                String name = null;
                if (target instanceof PsiNameIdentifierOwner) {
                    name = ((PsiNameIdentifierOwner) target).getName();
                }
                else if (target instanceof PsiDeclarationStatement) {
                    if (target.getFirstChild() instanceof PsiLocalVariable) {
                        name = ((PsiLocalVariable) target.getFirstChild()).getName();
                    }
                }
                result.setTargetName(name);
                String relativePath = slToolBox.getRelativePath(target);
                {
                    // A null relative path is stored as "" so the metadata always has a path.
                    result.setPath(relativePath == null ? "" : relativePath);
                }
                LinkAnchor parent = getParent();
                if (parent != null) {
                    result.setParentID(parent.getAnchorId());
                } else {
                    result.setParentID(null);
                }
                result.setProjectName(target.getProject().getName());
                return result;
            }
        };
        return ApplicationManager.getApplication().runReadAction(calculateResult);
    }

    /**
     * Returns the stored server metadata, which may be null if setMetadata has not been called.
     */
    public SketchMetadataTypeC getMetadata() {
        return myServerMetadata;
    }

    /**
     * Equal metadata is ignored without an event. Otherwise listeners receive both the old value,
     * possibly null, and the new one.
     */
    public void setMetadata(@NotNull final SketchMetadataTypeC metadata) {
        if (metadata == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'metadata' of plg/sketchlinks/LocalLinkAnchorImpl.setMetadata must not be null");
        } else if (metadata.equals(myServerMetadata)) {
            return;
        } else {
            SketchMetadataTypeC oldValue = this.myServerMetadata;
            this.myServerMetadata = metadata;
            this.propertyChangeSupport.firePropertyChange("sketchlink.sketchMetadata", oldValue, this.myServerMetadata);
        }
    }

    @NotNull
    public OverlayElement getOverlayElement() {
        SketchlinkOverlayElementImpl overlayElement = this.overlayElement;
        if (overlayElement == null) {
            throw new IllegalStateException("@NotNull method plg/sketchlinks/LocalLinkAnchorImpl.getOverlayElement must not return null");
        }
        return overlayElement;
    }

    /**
     * Returns fresh metadata only when it differs from the stored server metadata. It returns null
     * when they match or when none can be computed.
     */
    @Nullable
    public SketchMetadataTypeC getCurrentMetaDataIfUpdated() {
        SketchMetadataTypeC current = getCurrentMetaData();
        if (current != null) {
            if (current.equals(myServerMetadata)) {
                return null;
            } else {
                return current;
            }
        }
        return null;
    }

    /**
     * Climbs from the target's parent to the nearest class, method or field. The first sketchlink
     * tag in that element's javadoc then identifies the parent anchor.
     */
    @Nullable
    public LinkAnchor getParent() {
        // Uses the raw pointer, so unlike getTargetElement a lost target is not resolved again and
        // gives null.
        PsiElement targetElement = myTargetElement.getElement();
        if (targetElement != null && targetElement.isValid()) {
            PsiElement parent = targetElement.getParent();
            // Starting at the parent means a target that is itself a method finds its enclosing
            // class, not itself.
            while (parent != null && !(parent instanceof PsiDocCommentOwner)) {
                parent = parent.getParent();
            }
            if (parent != null) {
                PsiDocComment docComment = ((PsiDocCommentOwner) parent).getDocComment();
                if (docComment != null) {
                    PsiDocTag docTag = SketchlinkManager.TOOLS.getFirstSketchlinkTag(docComment); // find the first sketchlink tag in the javadoc comment
                    if (docTag != null) {
                        return SketchlinkManager.getAnchorOf(docTag);
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }

    public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'listener' of plg/sketchlinks/LocalLinkAnchorImpl.addPropertyChangeListener must not be null");
        } else {
            this.propertyChangeSupport.addPropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(@NotNull final PropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'listener' of plg/sketchlinks/LocalLinkAnchorImpl.removePropertyChangeListener must not be null");
        } else {
            this.propertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Returns a copy, so changing the list does not register or remove listeners.
     */
    @NotNull
    public List<PropertyChangeListener> getPropertyChangeListeners() {
        return new ArrayList<>(Arrays.asList(this.propertyChangeSupport.getPropertyChangeListeners()));
    }

    /**
     * Equal anchors give 0. Anchors are otherwise ordered by canonical path and, within the same
     * file, by tag start offset. Offsets 40 and 120 give -80.
     */
    public int compareTo(@NotNull LocalLinkAnchor o) {
        if (o == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter \'o\' of plg/sketchlinks/LocalLinkAnchorImpl.compareTo must not be null");
        }
        if (this.equals(o)) {
            return 0;
        }
        final Document thereDocument = o.getDocument();
        final Document hereDocument = this.getDocument();
        // Without a document no position exists, so ids give a stable order instead.
        if (thereDocument == null || hereDocument == null) { // sort by ID in case of a null document pointer
            return this.getAnchorId().compareTo(o.getAnchorId());    // sort by ID
        }
        final VirtualFile hereFile = FileDocumentManager.getInstance().getFile(hereDocument);
        final VirtualFile thereFile = FileDocumentManager.getInstance().getFile(thereDocument);
        // A document without a file maps to "", which sorts before any real path.
        final String herePath = (hereFile == null) ? "" : hereFile.getCanonicalPath();
        final String therePath = (thereFile == null) ? "" : thereFile.getCanonicalPath();
        if (herePath == null || therePath == null) {// sort by ID in case of a null path...
            return this.getAnchorId().compareTo(o.getAnchorId());    // sort by ID
        }
        if (herePath.equals(therePath)) {
            final TextRange here = this.getAnchorRange();
            final TextRange there = o.getAnchorRange();
            // Offsets are non-negative file positions, so the subtraction cannot overflow.
            return here.getStartOffset() - there.getStartOffset(); // sort in correct position
        }
        return herePath.compareTo(therePath);
    }
}

package plg.sketchlinks;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.overlay.OverlayElement;

/**
 * An anchor in the local source code: a sketchlink javadoc tag and the element it documents.
 */
public interface LocalLinkAnchor extends LinkAnchor, MetadataOwner<SketchMetadataTypeC>, PropertyChangeSupported, LinkAnchorParentOwner, Comparable<LocalLinkAnchor> {

    @Nullable
    PsiDocTag getAnchorTag();

    /**
     * The first line of the anchor tag; an empty range at 0 when the tag is lost.
     */
    @NotNull
    TextRange getAnchorRange();

    @NotNull
    TextRange getTargetRange();

    @Nullable
    Document getDocument();

    @NotNull
    String getSavedMD5();

    void updateMD5();

    void updateAnchorTag(@NotNull PsiDocTag newAnchor);

    @Nullable
    PsiElement getTargetElement();

    /**
     * @param update move the saved target to the current one
     */
    boolean isTargetUnchanged(boolean update);

    boolean isValid();

    void invalidate();

    boolean isAnchorEqualTo(@NotNull PsiDocTag docTag);

    /**
     * Built fresh from the code on every call.
     */
    @Nullable
    SketchMetadataTypeC getCurrentMetaData();

    /**
     * @return the current metadata if it differs from the server copy, otherwise null
     */
    @Nullable
    SketchMetadataTypeC getCurrentMetaDataIfUpdated();

    @NotNull
    OverlayElement getOverlayElement();
}

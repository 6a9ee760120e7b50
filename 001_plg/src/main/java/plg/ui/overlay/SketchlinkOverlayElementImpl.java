package plg.ui.overlay;

import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocTag;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

import plg.overlay.OverlayElementImpl;
import plg.sketchlinks.LocalLinkAnchor;

/**
 * The overlay icon of a local anchor. It knows the anchor it stands for, so that the context
 * actions can link or delete that anchor.
 */
public class SketchlinkOverlayElementImpl extends OverlayElementImpl<PsiElement> {
    @NotNull
    private final LocalLinkAnchor myLocalAnchor;

    /**
     * The anchor's own tag is the position.
     */
    public SketchlinkOverlayElementImpl(@NotNull LocalLinkAnchor anchor, @NotNull PsiElement position, @NotNull ImageIcon icon, boolean allowLineWrapsForPosition) {
        this(anchor, position, icon, allowLineWrapsForPosition, anchor);
    }

    /**
     * Must not ask the anchor for its project: a LocalLinkAnchorImpl builds its first overlay
     * before its project is set.
     *
     * @param highlightAnchor the anchor this icon stands for
     * @param positionAnchor  the anchor whose tag is the position (the left or right end of a range)
     */
    public SketchlinkOverlayElementImpl(@NotNull LocalLinkAnchor highlightAnchor, @NotNull PsiElement position, @NotNull ImageIcon icon, boolean allowLineWraps,
                                        @NotNull LocalLinkAnchor positionAnchor) {
        super(position, icon, allowLineWraps);
        myLocalAnchor = highlightAnchor;
    }

    @NotNull
    public LocalLinkAnchor getLocalAnchor() {
        return myLocalAnchor;
    }

    /**
     * Moves the icon to the tag of another anchor, e.g. when a range gets a new end.
     */
    public void setAnchorForPosition(@NotNull LocalLinkAnchor anchor) {
        PsiDocTag tag = anchor.getAnchorTag();
        if (tag != null) {
            setPositionalElement(tag);
        }
    }
}

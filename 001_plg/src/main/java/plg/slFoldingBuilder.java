/*
 * Adds fold regions over sketchlink anchors found in Java doc comments and supplies their folded
 * text. For each doc tag that SketchlinkManager maps to an anchor, it folds just the tag when its
 * comment is in the default location and the whole comment otherwise. When protection is on, it
 * first turns the same range into a guarded block. The placeholder method then picks the text from
 * the project's folding style and hands ordinary doc comments back to the Java folding builder.
 */
package plg;

import com.intellij.codeInsight.folding.impl.JavaFoldingBuilder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.CustomFoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.LocalLinkAnchorRange;
import plg.sketchlinks.SketchlinkManager;

public class slFoldingBuilder extends CustomFoldingBuilder {
    /**
     * One group shared by the sketchlink regions, so the editor expands and collapses them
     * together.
     */
    public static final FoldingGroup myGroup = FoldingGroup.newGroup(slApplicationState.SKETCHLINK_TAGNAME);

    @Override
    protected void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors, @NotNull PsiElement root, @NotNull Document document, boolean quick) {

        Collection<PsiDocTag> psiDocTags = PsiTreeUtil.findChildrenOfType(root, PsiDocTag.class);

        slCurrentProjectSettings projectSettings = slCurrentProjectSettings.getInstance(root.getProject());

        // Every pass with protection off clears the guarded blocks made earlier in all documents.
        // With protection on, it clears this document's blocks, which are made anew below.
        boolean areGuardedBlocksProtected = projectSettings.isSketchAnchorsProtected();
        //remove the guarded blocks
        slProjectComp.getInstance(root.getProject()).getGuardedBlocks().removeGuardedBlocks(areGuardedBlocksProtected ? document : null);

        for(final PsiDocTag docTag : psiDocTags) {
            LocalLinkAnchor anchor = SketchlinkManager.getAnchorOf(docTag);
            if(anchor == null) {
                continue;
            }

            PsiDocComment docComment = docTag.getContainingComment();
            if(docComment == null || !docComment.isValid()) {
                continue;
            }

            boolean isDefaultLocation = SketchlinkManager.TOOLS.isDefaultDocCommentLocation(docComment);

            // A range answers with its start tag's range, so each of its tags folds its own first
            // line, as getAnchorRange does for a single anchor.
            TextRange foldingRange = anchor instanceof LocalLinkAnchorRange
                    ? TextRange.from(docTag.getTextRange().getStartOffset(), docTag.getText().split("\n")[0].length())
                    : anchor.getAnchorRange();

            if(areGuardedBlocksProtected) {
                // Covers the same range that is folded. Both edges are non-greedy, so text typed
                // exactly at either boundary lands outside the block. The marker is registered so
                // the next pass can remove it.
                RangeMarker guardedBlock = document.createGuardedBlock(foldingRange.getStartOffset(), foldingRange.getEndOffset());
                guardedBlock.setGreedyToLeft(false);
                guardedBlock.setGreedyToRight(false);
                slProjectComp.getInstance(root.getProject()).getGuardedBlocks().addGuardedBlock(guardedBlock);
            }

            if(isDefaultLocation) {
                // Folds only the anchor's own range, leaving the rest of the doc comment visible.
                descriptors.add(new FoldingDescriptor(docTag.getNode(), foldingRange, myGroup, Collections.<Object>emptySet(), projectSettings.isSketchAnchorAlwaysFolded()));
                continue;
            }

            //not in default location: fold the whole doc comment

            if(SketchlinkManager.TOOLS.checkCommentContainsSketchlink(docTag.getContainingComment(), true)) {
                // Outside the default location the whole comment is folded. It joins the
                // sketchlink group only when checkCommentContainsSketchlink accepts the comment.
                descriptors.add(new FoldingDescriptor(docComment.getNode(), docComment.getTextRange(), myGroup, Collections.<Object>emptySet(), projectSettings.isSketchAnchorAlwaysFolded()));
            } else {
                // A plain region with no group, so it folds on its own, and
                // getLanguagePlaceholderText gives it the Java builder's usual text.
                descriptors.add(new FoldingDescriptor(docComment.getNode(), docComment.getTextRange()));
            }

        }


    }

    @Nullable
    @Override
    protected String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
        PsiElement psiElement = node.getPsi();

        boolean alwaysHide = false;

        if(psiElement instanceof PsiDocComment) {
            if(!SketchlinkManager.TOOLS.checkCommentContainsSketchlink((PsiDocComment)psiElement, true)) {
                // Comments without a sketchlink get the placeholder the standard Java folding
                // builder would show, built from a fresh instance on each call.
                JavaFoldingBuilder javaFoldingBuilder = new JavaFoldingBuilder();
                return javaFoldingBuilder.getPlaceholderText(node, range);
            }

            // Unless "use folding style for comments inside methods" is set.
            alwaysHide = !SketchlinkManager.TOOLS.isDefaultDocCommentLocation((PsiDocComment) psiElement)
                    && !slCurrentProjectSettings.getInstance(psiElement.getProject()).isSketchAnchorsInMethodsUseFoldingStyle();
        }

        //replace with tag name
       slCurrentProjectSettings projectSettings = slCurrentProjectSettings.getInstance(psiElement.getProject());
        // Example: with style PREFIX (1) and a doc comment in its default location, the text is "
        // @sketchlink". The same comment outside the default location, with the in-methods option
        // off, shows two spaces whatever the style. Nodes that are not doc comments, such as a
        // single tag, never set alwaysHide and follow the style alone.
        int foldingStyle = projectSettings.getFoldingStyle();
        String foldedText;
        if(foldingStyle == slApplicationState.FOLDINGSTYLE_HIDDEN || alwaysHide) { //if sketchlink in random location - hidden unless the folding style is chosen for it.
            foldedText = "  ";
        } else if(foldingStyle == slApplicationState.FOLDINGSTYLE_PREFIX) {
            foldedText = "  @sketchlink";
        } else {
            // Reached for FOLDINGSTYLE_POSTFIX and for any stored value other than 0 or 1.
            foldedText = "@sketchlink ";
        }
        return foldedText;
    }

    @Override
    protected boolean isRegionCollapsedByDefault(@NotNull ASTNode node) {
        // Reports every region as collapsed by default, whatever its node.
        return true;
    }
}

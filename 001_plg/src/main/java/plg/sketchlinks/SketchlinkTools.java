package plg.sketchlinks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiLabeledStatement;
import com.intellij.psi.PsiLoopStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.javadoc.PsiDocToken;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.ui.ConfirmationDialog;
import com.intellij.util.ui.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.tools.slToolBox;
import plg.websocket.commands.builder.ChangeArtifactMetaDataRequestBuilder;

public class SketchlinkTools {

    private static final Logger LOG = Logger.getInstance(SketchlinkTools.class);

    /**
     * Evaluates which Type of Anchor an id belongs to.
     *
     * @param anchorID The id of the Anchor
     * @return The AnchorType (SVGMark, SVGAnchor, CodeAnchor)
     */
    @Contract("null -> null")
    @Nullable
    public LinkAnchor.AnchorTypes checkAnchorType (@Nullable String anchorID) {
        if (anchorID == null || !isValidID(anchorID)) {
            return null;
        }
        // The type is decided by the first letter only. A "u" id passes isValidID but maps to no
        // anchor type, so the result is null.
        if (anchorID.toLowerCase().charAt(0) == 'm') {
            return LinkAnchor.AnchorTypes.SVG_Rectangle_Anchor;
        }
        if (anchorID.toLowerCase().charAt(0) == 's') {
            return LinkAnchor.AnchorTypes.SVG_Anchor;
        }
        if (anchorID.toLowerCase().charAt(0) == 'c') {
            return LinkAnchor.AnchorTypes.Code_Anchor;
        }
        return null;
    }

    /**
     * Finds the related elements Identifier from a sketchlink doc tag
     * @param sketchlinkAnchor the sketchlink doc tag
     * @return A PsiElement that has been recognized as the domain element related to the sketchlinkAnchor
     */
    @NotNull
    public PsiElement getReferencedPsiElement(@NotNull final PsiDocTag sketchlinkAnchor) {
        //Optimally the referenced element is able to give it's location in the code
        PsiElement result = sketchlinkAnchor.getParent().getParent();
        // For a doc comment in its usual place, the comment's parent is the class, method or field
        // it documents.
        if (result instanceof PsiNameIdentifierOwner) {
            assert result != null;
            return result;
        }

        Project project = sketchlinkAnchor.getProject();
        PsiFile file = sketchlinkAnchor.getContainingFile();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        //This is the old way of getting the referenced element. It may fail.
        if (document == null) {
            LOG.debug("getReferencedPsiElement: document==null, using the old and buggy way to calculate the reference");
            //The element after this Sketchlink. Skipping WhiteSpace.
            PsiElement element = sketchlinkAnchor.getParent().getNextSibling();
            // if the next element is a WhiteSpace. Go to the next Element. Usually only one step
            while (element != null && element instanceof PsiWhiteSpace) {
                element = element.getNextSibling();
            }
            if (element == null) {
                assert sketchlinkAnchor.getParent() != null;
                return sketchlinkAnchor.getParent();
            }
            //If the referenced element is a Codeblock
            if (element instanceof PsiCodeBlock) {
                assert sketchlinkAnchor.getParent().getParent()!=null;
                return sketchlinkAnchor.getParent().getParent();
            }
            assert element != null;
            return element;
        }
        // Start of the line on which the doc comment begins; the referenced element is resolved
        // from the first non-empty leaf after it.
        int offsetlinestart = document.getLineStartOffset(document.getLineNumber(sketchlinkAnchor.getParent().getTextRange().getStartOffset()));
        PsiElement firstElement = PsiUtil.getElementAtOffset(sketchlinkAnchor.getContainingFile(), offsetlinestart);
        PsiElement firstTrueElement = PsiTreeUtil.nextLeaf(firstElement, true);
        PsiElement topmost = firstTrueElement;
        if (firstTrueElement != null) {
            topmost = getTopmostLinkableElement(firstTrueElement);
        }
        // When resolution only finds a doc comment, the element right after the comment is used,
        // skipping at most one whitespace. When the comment is the last child, the element after
        // the comment's parent is used instead.
        if (firstTrueElement == null || topmost instanceof PsiDocComment) {
            result = sketchlinkAnchor.getParent();
            if (sketchlinkAnchor.getParent().getNextSibling() != null) {
                result = sketchlinkAnchor.getParent().getNextSibling();
                if (result instanceof PsiWhiteSpace) {
                    result = result.getNextSibling();
                }
            } else if (result.getParent().getNextSibling() != null) {
                result = result.getParent().getNextSibling();
            }
            assert result != null;
            return result;
        }
        assert topmost != null;
        return topmost;
    }

    /**
     * Checks if there is a PsiDocTag describing an Anchor
     *
     * @param comment - The comment in which to search for a anchor
     * @return A boolean - true if a anchor was found
     */
    public boolean checkCommentContainsSketchlink(@NotNull final PsiDocComment comment) {
        return checkCommentContainsSketchlink(comment, false);
    }

    /**
     * Checks if there is a PsiDocTag describing an Anchor
     *
     * @param comment - The comment in which to search for a anchor
     * @param checkPure - if true, the comment must not contain anything besides sketchlink tags
     * @return A boolean - true if a anchor was found
     */
    public boolean checkCommentContainsSketchlink(@NotNull final PsiDocComment comment, final boolean checkPure) {
        PsiElement[] children = comment.getChildren();
        boolean isPure = true; //Default is "pure" since we check it
        boolean isMagicComment = false; //Default should be no.
        for (PsiElement child : children) {
            if (child instanceof PsiDocTag) {
                //Any tag other than a sketchlink makes the comment impure
                if (!"sketchlink".equals(((PsiDocTag) child).getName())) {
                    isPure = false;
                } else if (getSketchlinkTagID((PsiDocTag) child) != null) {
                    isMagicComment = true;
                }
            }
            if (child instanceof PsiDocToken) {
                PsiDocToken psiDocToken = (PsiDocToken) child;
                IElementType iElementType = psiDocToken.getTokenType();
                //Comment text longer than one character makes the comment impure
                if (iElementType.toString().equalsIgnoreCase("DOC_COMMENT_DATA") && psiDocToken.getTextLength() > 1) {
                    isPure = false;
                }
            }
        }
        // Without checkPure, only the presence of a sketchlink tag with a valid id matters.
        return isMagicComment && (isPure || !checkPure);
    }

    /**
     * Extracts the ID from a @sketchlink part of a doc comment
     *
     * @return The extracted id or null if there is no valid one
     */
    @Nullable
    public String getSketchlinkTagID(@NotNull final PsiDocTag docTag) {
        // Wrapped in a read action so it can be called away from the event thread.
        return ApplicationManager.getApplication().runReadAction(new Computable<String>() {
            @Override
            public String compute() {
                // Splits on single separators, so doubled spaces produce empty tokens. An empty
                // token after "@sketchlink" fails isValidID and gives null. Only the first
                // "@sketchlink" token of the tag text counts.
                String[] docparts = docTag.getText().split(" |\n|\t");
                for (int i = 1; i < docparts.length; i++) {
                    if (docparts[i - 1].equals("@sketchlink")) {
                        return isValidID(docparts[i])?docparts[i]:null;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Get a PsiDocTag's Sketchlink MD5
     * @param docTag the sketchlink doc tag
     * @return The MD5 of Sketchlink in String form or null if none was found
     */
    @Nullable
    public String getSketchlinkTagMD5(@NotNull final PsiDocTag docTag) {
        return ApplicationManager.getApplication().runReadAction(new Computable<String>() {
            @Override
            public String compute() {
                String[] docparts = docTag.getText().split(" |\n|\t");
                // The checksum is the second token after "@sketchlink", as in "@sketchlink
                // c-<uuid> <md5>".
                for (int i = 2; i < docparts.length; i++) {
                    if (docparts[i - 2].equals("@sketchlink")) {
                        try {
                            // Only checks that the token decodes as hex; the decoded bytes are
                            // discarded.
                            Hex.decodeHex(docparts[i].toCharArray());
                        } catch (DecoderException e) {
                            return null;
                        }
                        return docparts[i];
                    }
                }
                return null;
            }
        });
    }

    /**
     * Checks if an id will be a valid identifier based on a rough format check
     *
     * @param docTag the doc tag whose id is to be checked
     * @return true if valid
     */
    @Contract("null -> false")
    public boolean isValidID(@Nullable PsiDocTag docTag) {
        if (docTag == null) {
            return false;
        }
        String[] idParts = getIdParts(docTag);
        // The type must be one character and the UUID 36 characters. A tag whose id or checksum is
        // rejected yields empty parts and fails here.
        if (idParts[0].length() == 1 && idParts[1].length() == 36) {
            return true;
        }
        return false;
    }

    /**
     * Checks if an id will be a valid identifier based on a rough format check
     *
     * @param id the id to be checked
     * @return true if valid
     */
    @Contract("null -> false")
    public boolean isValidID(@Nullable String id) {
        if (id == null) {
            return false;
        }
        if (id.contains(" ")) {
            LOG.info("Found invalid sketchlink id format, containing a whitespace: " + id);
            return false;
        }
        // One type character, a hyphen and a 36-character UUID make 38, e.g. "c-" followed by a
        // UUID.
        if (id.length() != 38) {
            return false;
        }
        // No MD5 is passed, so getIdParts applies only its type and UUID checks.
        String[] idparts = getIdParts(id, null);
        return idparts[0]!=null&&!idparts[0].isEmpty() && idparts[1]!=null &&!idparts[1].isEmpty();
    }

    /**
     * Extracts all sketchlink doc tags from provided doc comment
     *
     * @param comment The doc comment from which to extract
     * @return A list of the found doc tags
     */
    @NotNull
    public List<PsiDocTag> getSketchlinkTags(@NotNull final PsiDocComment comment) {
        List<PsiDocTag> result = new ArrayList<>();
        for (PsiElement child : comment.getChildren()) {
            // Only sketchlink tags with a valid id are collected, in document order.
            if (child instanceof PsiDocTag && getSketchlinkTagID((PsiDocTag) child) != null) {
                result.add((PsiDocTag) child);
            }
        }
        assert result != null;
        return result;
    }

    /**
     * Extracts the first sketchlink doc tag from provided doc comment
     *
     * @param comment The doc comment from which to extract
     * @return If found, it is returned, else null
     */
    @Nullable
    public PsiDocTag getFirstSketchlinkTag(@NotNull final PsiDocComment comment) {
        for (PsiElement child : comment.getChildren()) {
            if (child instanceof PsiDocTag && getSketchlinkTagID((PsiDocTag) child) != null) {
                return (PsiDocTag) child;
            }
        }
        return null;
    }

    /**
     * Simply checks if the doctag is a sketchlink
     *
     * @param element - The doctag
     * @return boolean if it is a sketchlink
     */
    public boolean isSketchlink(@NotNull final PsiDocTag element) {
        // Checks the tag name only, not whether the id is valid.
        if (element.getName().equals("sketchlink")) {
            return true;
        }
        return false;
    }

    /**
     * Simply checks if the doc comment is at one of the default comment locations (not e.g. above a statement)
     *
     * @param psiDocComment - The doc comment to check
     * @return boolean if it is at a default location
     */
    public boolean isDefaultDocCommentLocation(@NotNull final PsiDocComment psiDocComment) {
        PsiElement parent = psiDocComment.getParent();
        // Anonymous classes do not count as a default location.
        if ((parent instanceof PsiClass && !(parent instanceof PsiAnonymousClass)) || parent instanceof PsiMethod || parent instanceof PsiField) {
            return true;
        }
        return false;
    }

    /**
     * Extracts an element's sketchlink doc tag from a doc comment
     *
     * @param element the element whose sketchlink is searched
     * @return the found PsiDocTag or null
     */
    @Nullable
    public PsiDocTag getSketchlinkForElement(@NotNull final PsiElement element) {
        Computable<PsiDocTag> result = new Computable<PsiDocTag>() {
            @Nullable
            @Override
            public PsiDocTag compute() {
                // Looks where getDocCommentOffset would place an anchor, so an existing tag is
                // found at the same spot a new one would be written. A token inside a doc comment
                // is lifted to its comment.
                PsiElement target = PsiUtil.getElementAtOffset(element.getContainingFile(), getDocCommentOffset(element));
                if (target instanceof PsiDocToken) {
                    target = target.getParent();
                }

                if (target instanceof PsiDocComment) {
                    return getFirstSketchlinkTag((PsiDocComment) target);
                }
                return null;
            }
        };

        return ApplicationManager.getApplication().runReadAction(result);
    }

    /**
     * Checks if the element has a sketchlink doctag out of cursory glance.
     *
     * @param element the element to check
     * @return true if a sketchlink doc tag was found
     */
    public boolean hasSketchlink(@NotNull final PsiElement element) {
        if (getSketchlinkForElement(element) != null) {
            return true;
        }
        return false;
    }


    /**
     * Skipping whitespaces
     *
     * @param psiElement the elementto start off with
     * @return the next non whitespace PsiElement or null if there is none
     */
    @Nullable
    private PsiElement getNextSiblingSkipWhiteSpace(@NotNull PsiElement psiElement) {
        // Skips at most one whitespace element; the result may be null.
        PsiElement nextSibling = psiElement.getNextSibling();
        if (nextSibling instanceof PsiWhiteSpace) {
            return nextSibling.getNextSibling();
        } else {
            return nextSibling;
        }
    }

    @Nullable
    @Contract("null -> null")
    private PsiElement getPreviousSiblingSkipWhiteSpace(@Nullable PsiElement psiElement) {
        if(psiElement == null)
        {
            return null;
        }
        PsiElement prevSibling = psiElement.getPrevSibling();
        if (prevSibling instanceof PsiWhiteSpace) {
            return prevSibling.getPrevSibling();
        } else {
            return prevSibling;
        }
    }

    /**
     * Mostly an internal use function to get the doccomment offset of the previous siblink ignoring whitespaces if it is a PsiDocComment
     *
     * @param element the element to start from
     * @return PreviousSibling.getTextRange.getStartOffset() else element.getTextRange.getStartOffset
     */
    private int offsetOfPreviousSiblingIfDocComment(@NotNull PsiElement element) {
        PsiElement prevSibling = getPreviousSiblingSkipWhiteSpace(element);
        if (prevSibling instanceof PsiDocComment) {
            return prevSibling.getTextRange().getStartOffset();
        }
        return element.getTextRange().getStartOffset();
    }

    /**
     * Find the topmost element that is a valid anchor.
     * This method explores the PSI tree upward from the given element and returns the first element
     * that qualifies as a link target, e.g. a class, field, method, doc comment or statement.
     *
     * @param element the element triggering the context menu dialog
     * @return an element that is linkable by precedence.
     */
    @NotNull
    public PsiElement getTopmostLinkableElement(@NotNull PsiElement element) {
        PsiElement target = element;
        //If the element is WhiteSpace
        if (target instanceof PsiWhiteSpace && getPreviousSiblingSkipWhiteSpace(target) != null) {
            target = getPreviousSiblingSkipWhiteSpace(target);
        }
        while (target != null) {
            if (target instanceof PsiClass && !(target instanceof PsiAnonymousClass)) {
                return target;  //If we found a proper Class its qualified
            } else if (target instanceof PsiField) {
                return target;  //If we found a proper Field its qualified (prime example for this is costants)
            } else if (target instanceof PsiMethod) {
                return target;  //If we found a Method its qualified
            } else if (target instanceof PsiSwitchLabelStatement) {
                return target;
            } else if (target instanceof PsiComment && !(target instanceof PsiDocComment)) {
                // A trailing comment refers to the element before it, a comment on its own line to the element after it
                PsiElement prevSibling = target.getPrevSibling();
                if (prevSibling != null && !prevSibling.getText().contains("\n")) {
                    PsiElement prevSiblingSkipWhiteSpace = getPreviousSiblingSkipWhiteSpace(target);
                    if (prevSiblingSkipWhiteSpace != null) target = prevSiblingSkipWhiteSpace;
                } else {
                    PsiElement nextSibling = getNextSiblingSkipWhiteSpace(target);
                    if (nextSibling != null) target = nextSibling;
                }
            }
            // Checked after the comment step, so a plain comment that just moved onto a doc
            // comment also returns that doc comment.
            if (target instanceof PsiDocComment) {
                return target;
            }
            // A statement directly preceded by a doc comment is its own anchor. Children of a
            // class, method or field are skipped so that climbing reaches the member itself.
            if (getPreviousSiblingSkipWhiteSpace(target) instanceof PsiDocComment) {
                if (!(target.getParent() instanceof PsiClass) && !(target.getParent() instanceof PsiMethod) && !(target.getParent() instanceof PsiField)) {
                    return target;
                }
            }
            // In an if statement, only a branch followed by "else" or ending the statement is
            // returned. The condition is followed by ")", so it climbs on to the statement.
            if(target.getParent() instanceof  PsiIfStatement)
            {
                if(getNextSiblingSkipWhiteSpace(target)==null)
                {
                    return target;
                }
                else if((getNextSiblingSkipWhiteSpace(target) instanceof PsiKeyword)&& getNextSiblingSkipWhiteSpace(target).getText().equals("else"))
                {
                    return target;
                }
            } else if (target.getParent() instanceof PsiLabeledStatement) {
                // A labeled statement is linked as a whole, label included.
                return target.getParent();
            }
            if (target instanceof PsiIfStatement) {
                return target;
            } else if (target instanceof PsiLoopStatement) {
                return target;
            } else if(target.getParent() instanceof PsiFile){
                return target;
            } else if (target.getParent() instanceof PsiCodeBlock && !(target instanceof PsiJavaToken)) {
                return target;
            } else if (target.getParent() instanceof PsiLoopStatement) {
                if (target.getParent() instanceof PsiDoWhileStatement) {
                    //Walks back to the preceding keyword; the body (after "do") is linkable, the condition (after "while") is not.
                    PsiElement whileElement = target.getPrevSibling();
                    while (whileElement != null && !(whileElement instanceof PsiKeyword)) {
                        whileElement = whileElement.getPrevSibling();
                    }
                    // A condition after "while", or a child with no keyword before it, falls
                    // through and climbs to the loop.
                    if (whileElement == null || whileElement.getText().equals("while")) {
                    } else {
                        return target;
                    }
                } else if (target.equals(target.getParent().getLastChild())) {
                    return target;
                }
            }
            target = target.getParent();
        }
        // Nothing qualified up to the root, so the starting element is returned unchanged.
        System.out.println("SketchlinkTools#getTopMostLinkableElement - nothing found");
        return element;
    }

    /**
     * Finds the child of the element that closes the first top-level parenthesis among its children
     * @param element the element whose children are searched
     * @return the closing parenthesis or null if there is none
     */
    @Nullable
    private  PsiElement getChildWithLastClosingParenthese(@NotNull PsiElement element){
        // Only direct child tokens are counted, so parentheses nested inside the condition
        // expression do not affect the depth. For "if (a) b;" this returns the ")" after a.
        PsiElement child = element.getFirstChild();
        int parentheseOpen = 0;
        while (child != null) {
            if (child instanceof PsiJavaToken) {
                if (child.getText().equals("(")) {
                    parentheseOpen++;
                }
                if (child.getText().equals(")")) {
                    if (--parentheseOpen == 0) return child;
                }
            }
            child = child.getNextSibling();
        }
        return null;
    }

    /**
     * Finds the offset of where to place the anchor sketchlink
     *
     * @param element The element which should be anchored/linked and shall be related to the return offset
     * @return Offset as int
     */
    public int getDocCommentOffset(@NotNull final PsiElement element) {
        PsiElement target = getTopmostLinkableElement(element);
        //If the element is WhiteSpace
        if (target instanceof PsiWhiteSpace && getPreviousSiblingSkipWhiteSpace(target) != null) {
            target = getPreviousSiblingSkipWhiteSpace(target);
        }
        int offset = 0;
        boolean preferCommentBefore = false;
        // The doc comment of a class, field or method is part of the member, so the member's start
        // is where an existing comment sits and where a new one goes.
        if (target instanceof PsiClass && !(target instanceof PsiAnonymousClass)) {
            return target.getTextRange().getStartOffset();
        }
        if (target instanceof PsiField) {
            return target.getTextRange().getStartOffset();
        }
        if (target instanceof PsiMethod) {
            return target.getTextRange().getStartOffset();
        }
        // Switch, if and loop targets place their anchor at the end of the header line rather than
        // after the whole statement.
        if (target instanceof PsiSwitchStatement) {
            preferCommentBefore = true;
        }
        if (target instanceof PsiDocComment) {
            return target.getTextRange().getStartOffset();
        }
        if (target instanceof PsiIfStatement) {
            preferCommentBefore = true;
        }
        if (target instanceof PsiLoopStatement) {
            preferCommentBefore = true;
        }
        if (target != null) {
            offset = target.getTextRange().getStartOffset();
        } else {
            offset = element.getTextRange().getEndOffset();
        }
        final Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(element.getContainingFile());
        if (document != null && target != null) {
            PsiElement prevElement = getPreviousSiblingSkipWhiteSpace(target);
            PsiElement prevPrevElement = getPreviousSiblingSkipWhiteSpace(prevElement);
            int targetLineStart = document.getLineNumber(target.getTextRange().getStartOffset());
            int targetLineEnd = document.getLineNumber(target.getTextRange().getEndOffset());

            int prevElementStartLine = prevElement != null ? document.getLineNumber(prevElement.getTextRange().getStartOffset()) : -1;
            int prevPrevElementEndLine = prevPrevElement != null ? document.getLineNumber(prevPrevElement.getTextRange().getEndOffset()) : -1;
            //A doc comment before the target that does not start on the line where the element before it ends
            if (prevElement instanceof PsiDocComment && prevElementStartLine != prevPrevElementEndLine) {
                return prevElement.getTextRange().getStartOffset();
            }
            PsiElement parentheseChild = getChildWithLastClosingParenthese(target);
            if(parentheseChild!=null && preferCommentBefore)
            {
                // When a header spans several lines, the line holding its closing parenthesis
                // counts as the header line.
                targetLineStart = document.getLineNumber(parentheseChild.getTextRange().getStartOffset());
            }
            // The element at a line's end offset sits at the line break, so its previous sibling
            // is the last element on that line; a doc comment there trails the header line.
            PsiElement lastElement = PsiUtil.getElementAtOffset(target.getContainingFile(), document.getLineEndOffset(targetLineStart)).getPrevSibling();
            if (lastElement instanceof PsiDocComment) {
                return lastElement.getTextRange().getStartOffset();
            }
            lastElement = PsiUtil.getElementAtOffset(element.getContainingFile(), document.getLineEndOffset(targetLineEnd)).getPrevSibling();
            // A doc comment at the end of the target's last line is reused only for targets
            // without a header.
            if (lastElement instanceof PsiDocComment && !preferCommentBefore) {
                return lastElement.getTextRange().getStartOffset();
            }

            int offsetCommentTrailing = target.getTextRange().getEndOffset();
            PsiElement lastChild = target.getLastChild();
            // A comment that is already the target's last child marks the spot, so the anchor goes
            // in front of it.
            if (lastChild instanceof PsiComment) {
                offsetCommentTrailing = lastChild.getTextRange().getStartOffset();
            }
            // Header targets get the end of the header line, e.g. just after "if (a) {"; all
            // others get the trailing offset.
            return preferCommentBefore ? document.getLineEndOffset(targetLineStart) : offsetCommentTrailing;
        }
        return offset;
    }

    /**
     * Extracts the parts of a id into an array
     *
     * @param docTag The doc tag containing the id
     * @return The array of parts of the id
     */
    @NotNull
    public String[] getIdParts(@NotNull PsiDocTag docTag) {
        String[] result = getIdParts(getSketchlinkTagID(docTag), getSketchlinkTagMD5(docTag));
        assert result != null;
        return result;
    }

    /**
     * Extracts the parts of a id into an array
     *
     * @param sketchlinkTagID The id
     * @param hexMD5 the md5 of the referenced element
     * @return The array of parts of the id
     */
    @NotNull
    public String[] getIdParts(@Nullable String sketchlinkTagID, @Nullable String hexMD5) {
        // Invalid input yields three empty strings rather than null, which both isValidID
        // overloads read as invalid.
        if (sketchlinkTagID == null) {
            String[] result = {"", "", ""};
            assert result != null;
            return result;
        }
        String[] result = {"", "", ""};
        // A canonical UUID has four hyphens, so "c-" plus a UUID splits into exactly six parts;
        // any other count is rejected.
        String[] parts = sketchlinkTagID.split("-|\n|\t");
        if (parts.length != 6) {
            LOG.info("Found invalid sketchlink id format, id length doesn't match a known format: " + sketchlinkTagID);
            assert result != null;
            return result;
        }
        // Only code anchors ("c-") may carry an MD5; any other type with a non-empty checksum
        // counts as invalid.
        if(!sketchlinkTagID.toLowerCase().startsWith("c-")&&hexMD5!=null&&!hexMD5.isEmpty()) {
            assert result != null;
            return result;
        }
        if (!parts[0].equalsIgnoreCase("c") && !parts[0].equalsIgnoreCase("s")&& !parts[0].equalsIgnoreCase("m")&& !parts[0].equalsIgnoreCase("u")) {
            assert result != null;
            return result;
        }
        try {
            // Everything after the one-character type and its hyphen must parse as a UUID.
            UUID.fromString(sketchlinkTagID.substring(2));
        } catch (IllegalArgumentException e) {
            assert result != null;
            return result;
        }
        // A 32-character checksum is accepted as is; any other length only needs its first
        // hyphen-separated part to be hex.
        if (hexMD5 != null && hexMD5.length() != 32) {
            String[] parts_md5 = hexMD5.split("-|\n|\t");
            try {
                Hex.decodeHex(parts_md5[0].toCharArray());
            } catch (DecoderException e) {
                assert result != null;
                return result;
            }
        }
        // Result layout: type letter, UUID, and MD5, or "" when no checksum was given.
        result[0] = parts[0]; //Type
        result[1] = sketchlinkTagID.substring(2); //UUID
        result[2] = hexMD5 != null?hexMD5:""; //MD5
        assert result != null;
        return result;
    }
    /**
     * Extracts the parts of a id into an array
     *
     * @param sketchlinkTagID The id
     * @return The array of parts of the id
     */
    @Deprecated
    @NotNull
    private  String[] getIdParts(@Nullable String sketchlinkTagID) {
        String[] result = {"", "", ""};
        if (sketchlinkTagID == null) {
            assert result != null;
            return result;
        }
        String[] parts = sketchlinkTagID.split("-|\n|\t");
        // Older format: six parts for s, r and u types, and seven for c types, where the extra
        // part sits between the type and the remaining groups.
        if (parts.length < 6 || parts.length > 7) {
            LOG.info("Found invalid sketchlink id format, id length doesn't match a known format: " + sketchlinkTagID);
            assert result != null;
            return result;
        }
        if (parts.length == 7 && !parts[0].equalsIgnoreCase("c")) {


            LOG.warn("Found invalid sketchlink id format, doesn't start with c-Type Identifier " + sketchlinkTagID);
            assert result != null;
            return result;
        }
        if (parts.length == 6 && !parts[0].equalsIgnoreCase("s") && !parts[0].equalsIgnoreCase("r")&& !parts[0].equalsIgnoreCase("u")) {


            LOG.warn("Found invalid sketchlink id format, doesn't start with known Type Identifier " + sketchlinkTagID);
            assert result != null;
            return result;
        }

        StringBuilder hexmd5str = new StringBuilder();
        // Every part after the type must decode as hex. For seven-part ids the first of them is
        // kept as the UUID and the rest are joined back with hyphens as the MD5; for six-part ids
        // all of them form the MD5.
        for (int i = 1; i < parts.length; i++) {
            try {
                Hex.decodeHex(parts[i].trim().toCharArray());
            } catch (DecoderException e) {
                LOG.warn(String.format("Found invalid sketchlink id %s  in Part %d Partlength: %d EndChar: %d\n%s", sketchlinkTagID, i, parts[i].length(), (int) parts[i].charAt(parts[i].length() - 1), e.getMessage()));
                assert result != null;
                return result;
            }
            if (i != 1 || parts.length != 7) { //Don't add the first part if it's the uuid of a c- id
                hexmd5str.append(parts[i]);
                hexmd5str.append("-");
            }
        }
        // Exactly five parts were appended in either format, so there is always a trailing hyphen
        // to remove.
        hexmd5str.deleteCharAt(hexmd5str.length() - 1); //Deletes the trailing -

        result[0] = parts[0]; //Type
        if (parts.length == 7) {
            result[1] = parts[1]; //UUID
        }
        result[2] = hexmd5str.toString(); //MD5
        assert result != null;
        return result;
    }

    /**
     * Campare two Anchors and fix duplicate ids based on a multiple criterias.
     *
     * @param duplicatePair the two anchors sharing an id
     */
    public void fixDuplicate(@NotNull final Pair<LocalLinkAnchor, LocalLinkAnchor> duplicatePair) {
        PsiDocTag docTagA = duplicatePair.first.getAnchorTag();
        PsiDocTag docTagB = duplicatePair.second.getAnchorTag();
        if (docTagA == null || docTagB == null || docTagA == docTagB) {
            return;
        }
        boolean redoA = !this.isValidID(docTagA);
        boolean redoB = !this.isValidID(docTagB);
        String idA = getSketchlinkTagID(docTagA);
        String idB = getSketchlinkTagID(docTagB);

        // Declining the dialog for either invalid tag ends the repair here; a new id already
        // written to the first tag stays.
        if(redoA||idA==null) // If this tag is invalid
        {
            boolean fix = ConfirmationDialog.requestForConfirmation(
                    VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                    docTagA.getProject(),
                    "An invalid LinkAnchor has been found in File\n"+slToolBox.getRelativePath(docTagA)+"\n\nProblematic id: "+idA+"\n\nRepair it?",
                    "Fix LinkAnchor",
                    null,
                    "Generate new ID",
                    "Cancel"
            );
            if(!fix)
            {
                return;
            }
            // New ids always use the code-anchor type: "c-" plus a random UUID, 38 characters,
            // which passes isValidID.
            idA = "c-"+ UUID.randomUUID().toString();
            setDocTagText(idA, docTagA);
            duplicatePair.first.setAnchorId(idA);
            redoA = false;
        }
        if(redoB||idB==null) // If this tag is invalid
        {
            boolean fix = ConfirmationDialog.requestForConfirmation(
                    VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                    docTagA.getProject(),
                    "An invalid LinkAnchor has been found in File\n"+slToolBox.getRelativePath(docTagB)+"\n\nProblematic id: "+idB+"\n\nRepair it?",
                    "Fix LinkAnchor",
                    null,
                    "Generate new ID",
                    "Cancel"
            );
            if(!fix)
            {
                return;
            }
            idB = "c-"+ UUID.randomUUID().toString();
            setDocTagText(idB, docTagB);
            duplicatePair.second.setAnchorId(idB);
            redoB = false;
        }
        // After the validity repair the two ids may no longer collide, in which case there is
        // nothing left to resolve.
        if(!idA.equals(idB))
        {
            return;
        }
        String md5A = getSketchlinkTagMD5(docTagA);
        String md5B = getSketchlinkTagMD5(docTagB);
        String currentMd5A = slToolBox.calculateMD5(slToolBox.getRelativePath(docTagA));
        String currentMd5B = slToolBox.calculateMD5( slToolBox.getRelativePath(docTagB));
        if(currentMd5A==null||currentMd5B==null)
        {
            return; //without both current checksums nothing can be compared
        }

        // A tag whose recorded MD5 differs from its file's current checksum is treated as the
        // copy, so it alone gets the new id without asking.
        redoA = !currentMd5A.equals(md5A);
        redoB = !currentMd5B.equals(md5B);


        if(redoA && !redoB) //Only A differs from its file, so A gets a new id
        {
            idA = "c-"+ UUID.randomUUID().toString();
            setDocTagText(idA, docTagA);
            duplicatePair.first.setAnchorId(idA);
            return;
        }
        if(!redoA && redoB) //Only B differs from its file, so B gets a new id
        {
            idB = "c-"+ UUID.randomUUID().toString();
            setDocTagText(idB, docTagB);
            duplicatePair.second.setAnchorId(idB);
            return;
        }
        //=============================================================================
        // Both or neither differ from their files: let the user choose which one gets a new id.
        //=============================================================================
        SketchMetadataTypeC metaA = duplicatePair.first.getCurrentMetaData();
        SketchMetadataTypeC metaB = duplicatePair.second.getCurrentMetaData();

        String idBfinal = idB;
        String idAfinal = idA;
        RunnableFuture<Boolean> fixFirstFuture = new RunnableFuture<Boolean>() {
            private boolean fixFirst = true;
            private boolean isDone = false;
            @Override
            public void run() {

                PsiElement target = duplicatePair.first.getTargetElement();
                Document documentA = PsiDocumentManager.getInstance(docTagA.getProject()).getDocument(docTagA.getContainingFile());
                int targetLineA=-1;
                int targetLineB=-1;
                String exampleTextA = null;
                String exampleTextB = null;
                if (target != null && documentA != null) {
                    // Document line numbers are zero-based, hence the +1 in the message.
                    targetLineA = documentA.getLineNumber(target.getTextOffset());
                    exampleTextA = documentA.getText(new TextRange(documentA.getLineStartOffset(targetLineA), documentA.getLineEndOffset(targetLineA))).trim().replaceAll("\t"," ");
                }
                Document documentB = PsiDocumentManager.getInstance(docTagB.getProject()).getDocument(docTagB.getContainingFile());
                target = duplicatePair.second.getTargetElement();
                if (target != null && documentB != null) {
                    targetLineB = documentB.getLineNumber(target.getTextOffset());
                    exampleTextB = documentB.getText(new TextRange(documentB.getLineStartOffset(targetLineB), documentB.getLineEndOffset(targetLineB))).trim().replaceAll("\n", " ").replaceAll("\t"," ");
                }

                // A true answer ("Change the second location") gives the second tag a new id, and
                // false gives the first one.
                fixFirst = ConfirmationDialog.requestForConfirmation(
                        VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                        docTagA.getProject(),
                        "Two identical SketchAnchors found with ID="+getSketchlinkTagID(docTagA)+"\n" +
                                "The previously known Anchor is in File: "+ slToolBox.getRelativePath(docTagA)+"\n" +
                                "\tLinking to an " + metaA.getTargetType() + (metaA.getTargetName()!=null? " named " + metaA.getTargetName():"") + " in Line: " + (targetLineA + 1)+(exampleTextA!=null?"\nText: "+(exampleTextA.length()<30?exampleTextA:exampleTextA.substring(0,30)):"")+"\n" +
                                "\n"+
                                "The newly found Anchor is in File: "+slToolBox.getRelativePath(docTagB)+"\n"+
                                "\tLinking to an " + metaB.getTargetType() + (metaB.getTargetName()!=null? " named " + metaB.getTargetName():"") + " in Line: " + (targetLineB + 1)+(exampleTextB!=null?"\nText: "+(exampleTextB.length()<30?exampleTextB:exampleTextB.substring(0,30)):""),
                        "Duplicate ID found",
                        null,
                        "Change the second location",
                        "Change the first location");
                if(!fixFirst)
                {
                    String idA = "c-"+ UUID.randomUUID().toString();
                    setDocTagText(idA, docTagA);
                    duplicatePair.first.setAnchorId(idA);
                    // The tag that keeps the id is written back with that same id only when its
                    // recorded checksum no longer matches its file, which refreshes its MD5.
                    if(!currentMd5B.equals(md5B)) { //If the not fixed file is not the physically current one
                        setDocTagText(idBfinal, docTagB);
                    }

                } else
                {
                    String idB = "c-"+ UUID.randomUUID().toString();
                    setDocTagText(idB, docTagB);
                    duplicatePair.second.setAnchorId(idB);
                    if(!currentMd5A.equals(md5A)) { //If the not fixed file is not the physically current one
                        setDocTagText(idAfinal, docTagA);
                    }
                }
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return isDone;
            }

            @Override
            public boolean isDone() {
                return isDone;
            }

            @Override
            public Boolean get() throws InterruptedException, ExecutionException {
                return fixFirst;
            }

            @Override
            public Boolean get(long timeout, @NotNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return fixFirst;
            }
        };

        // The dialog runs on the UI thread; this blocks until the user has answered and the ids
        // have been rewritten.
        UIUtil.invokeAndWaitIfNeeded(fixFirstFuture);
    }


    /**
     * Updates a list of DocTags sketchlink
     *
     * @param sketchlinkTags the sketchlink doc tags to update
     */
    public void updateDocTagMD5(@NotNull final List<PsiDocTag> sketchlinkTags) {
        // An empty list does nothing. The first tag's project is used for the whole batch.
        if (sketchlinkTags.size() == 0) {
            return;
        }
        final Project project = sketchlinkTags.get(0).getProject();
        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            @Override
            public void run() {
                WriteCommandAction.runWriteCommandAction(null, new Runnable() {
                    @Override
                    public void run() {
                        //sorting by descending offset so a replacement does not move the tags still to be updated
                        Collections.sort(sketchlinkTags, new Comparator<PsiDocTag>() {
                            @Override
                            public int compare(@NotNull PsiDocTag o1, @NotNull PsiDocTag o2) {
                                return o2.getTextOffset() - o1.getTextOffset();
                            }
                        });
                        for (final PsiDocTag docTag : sketchlinkTags) {
                            // Each tag is written back with its own id, so only its checksum
                            // changes to the current value.
                            final String sketchLinkId = getSketchlinkTagID(docTag);
                            if (sketchLinkId == null) {
                                continue;
                            }
                            setDocTagText(sketchLinkId, docTag);
                        }
                    }
                });
            }
        }, null, null);
    }

    public void setDocTagText(@NotNull final String replacementID, @NotNull final PsiDocTag docTag) {
        final Project project = docTag.getProject();
        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            @Override
            public void run() {
                WriteCommandAction.runWriteCommandAction(null, new Runnable() {
                    @Override
                    public void run() {
                        final Document document = PsiDocumentManager.getInstance(project).getDocument(docTag.getContainingFile());
                        // Nothing is written when the file has no document or the tag is no longer
                        // valid.
                        if (document == null || !docTag.isValid()) {
                            return;
                        }

                        //Find out after the end of @sketchlink text in the current line
                        int startOffset = docTag.getNameElement().getTextRange().getEndOffset() + 1;

                        //LineEndOffset of psiDocTag line.
                        int lineEndOffset = document.getLineEndOffset(document.getLineNumber(startOffset));

                        //Select min from DocCommentEndOffset and LineEndOffset
                        int endOffset;
                        int docCommentEndOffset = docTag.getParent().getTextRange().getEndOffset() - 2;
                        endOffset = docCommentEndOffset < lineEndOffset ? docCommentEndOffset : lineEndOffset;

                        if (!docTag.isValid()) {
                            return;
                        }
                        document.replaceString(
                                docTag.getTextRange().getStartOffset(),
                                endOffset,
                                "@sketchlink " + replacementID + " " + slToolBox.calculateMD5(slToolBox.getRelativePath(docTag)) + " "
                        );
                        // The anchor is looked up after the text change so that the server gets
                        // the rewritten tag. Tags without a known anchor are rewritten but not
                        // reported.
                        final LocalLinkAnchor localSketchAnchor = SketchlinkManager.getAnchorOf(docTag);
                        if(localSketchAnchor!=null) //Inform Server
                        {
                            new ChangeArtifactMetaDataRequestBuilder(localSketchAnchor).queue(docTag.getProject(), null, false);
                        }
                    }
                });
            }
        }, "Repair Sketchanchor in File", null, UndoConfirmationPolicy.REQUEST_CONFIRMATION);
    }
}

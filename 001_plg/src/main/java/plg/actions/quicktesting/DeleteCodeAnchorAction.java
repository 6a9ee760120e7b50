package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocTag;

import org.jetbrains.annotations.NotNull;

import plg.overlay.OverlayElement;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.ui.overlay.SketchlinkOverlayElementImpl;

/**
 * Implements the deletion of code anchors
 */
public class DeleteCodeAnchorAction extends AnAction {

    private static void deletePsiElement(@NotNull final PsiElement element) {
        // PSI changes must run in a write action. Wrapping that in a command makes the deletion
        // one undoable step named "Delete link anchor".
        CommandProcessor.getInstance().executeCommand(element.getProject(), new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    @Override
                    public void run() {
                        element.delete();
                    }
                });
            }
        }, "Delete link anchor", null);
    }

    /**
     * Returns false and deletes nothing if the tag or its comment is no longer valid, or the file
     * is not writable.
     */
    private static boolean deleteText(@NotNull LocalLinkAnchor anchor) {

        PsiDocTag anchorTag = anchor.getAnchorTag();
        if ((anchorTag == null) || !anchorTag.isValid()) {
            return false;
        }
        // get containing comment of the anchor tag
        PsiDocComment comment = anchorTag.getContainingComment();
        if ((comment == null) || !comment.isValid()) {
            return false;
        }

        PsiFile file = anchorTag.getContainingFile();
        if ((file == null) || !file.isWritable()) {
            return false;

        }

        // if the sketchlink check on the docblock holds we remove the whole docblock,
        // else we delete only the anchor tag
        if (SketchlinkManager.TOOLS.checkCommentContainsSketchlink(comment, true)) {
            deletePsiElement(comment);
        } else {
            deletePsiElement(anchorTag);
        }

        return true;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {

        Project project = e.getProject();
        OverlayElement sketchTmp = e.getData(OverlayElement.OVERLAY_ELEMENT_DATA_KEY);
        SketchlinkOverlayElementImpl sketch = null;
        // check if we have sketchlink -  or not action does not
        // make sense
        if ((project == null) || !(sketchTmp instanceof SketchlinkOverlayElementImpl)) {
            return;
        } else {
            sketch = (SketchlinkOverlayElementImpl) sketchTmp;
        }

        // get local anchor on which action has been done
        LocalLinkAnchor anchor = sketch.getLocalAnchor();
        // The result is not checked; links and the cache are updated even when no text was
        // deleted.
        deleteText(anchor);
        // update the links to all remote linked anchors that are not deprecated
        for (LinkAnchor rLinkAnchor : SketchlinkManager.getInstance(project).getLinksNotDeprecated(anchor)) {
            SketchlinkManager.getInstance(project).addLink(anchor, rLinkAnchor, true, false);
        }
        // delete the anchor representation
        SketchlinkManager.getInstance(project).removeAnchorFromCache(anchor);
    }
}

/*
 * Collects the Javadoc tags in the active PSI file that SketchlinkManager.TOOLS accepts as
 * sketchlinks. It resolves each tag to the PSI element it references and passes the resulting set
 * of targets to slSearch.browseToLocal. The static scan helper returns a new list and needs only a
 * file, so other code can call it without running the action.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.SketchlinkManager;
import plg.tools.slSearch;

public class LinkedArtifactsInFileAction extends AnAction {

    @NotNull
    public static Collection<PsiDocTag> getSketchlinkTagsInFile(@NotNull final PsiFile file) {
        // findChildrenOfType searches the whole tree of the file, so tags in class, method and
        // field docs are all found; a file without doc tags yields an empty list.
        Collection<PsiDocTag> docTags = PsiTreeUtil.findChildrenOfType(file, PsiDocTag.class);
        Collection<PsiDocTag> sketchlinkTags = new ArrayList<>();
        for (PsiDocTag docTag : docTags)
            if (SketchlinkManager.TOOLS.isSketchlink(docTag))
                sketchlinkTags.add(docTag);
        return sketchlinkTags;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // get the currently active psifile, scan it for sketchlink tags
        // and retrieve their targets
        final PsiFile file = e.getData(DataKeys.PSI_FILE);
        if (file == null)
            return;

        // retrieve all docTag elements in this file, and ask the sketchlink manager whether or not
        // they're sketchlinks
        Collection<PsiDocTag> tagsInFile = getSketchlinkTagsInFile(file);
        // A set, so several tags that reference the same element give one target; it is sized to
        // the tag count because there can be no more targets than tags.
        Set<PsiElement> allTargets = new HashSet<>(tagsInFile.size());
        for (PsiDocTag docTag : tagsInFile) {
            allTargets.add(SketchlinkManager.TOOLS.getReferencedPsiElement(docTag));
        }
        // Reached even when no sketchlinks were found, in which case the set passed on is empty.
        slSearch.browseToLocal(allTargets);

    }
}

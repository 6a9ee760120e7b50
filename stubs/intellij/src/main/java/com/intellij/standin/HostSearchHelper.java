// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.PsiSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.TextOccurenceProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The core has no word index: this helper reads the Java files under the project's source root
 * that lie in the scope, and finds the word in their comments.
 */
final class HostSearchHelper implements PsiSearchHelper {
    @NotNull
    private final Project project;

    HostSearchHelper(@NotNull Project project) {
        this.project = project;
    }

    /**
     * For each occurrence, the processor gets the leaf at it and then every parent up to the file
     * (so an enclosing PsiDocTag is among them), each with the occurrence's offset in it. Only
     * comments are searched, whatever the context.
     */
    @Override
    public boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor, @NotNull SearchScope searchScope,
                                           @NotNull String text, short searchContext, boolean caseSensitive,
                                           boolean processInjectedPsi) {
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
            for (VirtualFile file : CoreHost.getInstance().getJavaFiles(project)) {
                PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
                if (psiFile != null && PsiSearchScopeUtil.isInScope(searchScope, psiFile)
                        && !processFile(psiFile, text, caseSensitive, processor)) {
                    return false;
                }
            }
            return true;
        });
    }

    private static boolean processFile(@NotNull PsiFile file, @NotNull String word, boolean caseSensitive,
                                       @NotNull TextOccurenceProcessor processor) {
        String text = file.getText();
        for (int start = 0; start + word.length() <= text.length(); start++) {
            int end = start + word.length();
            // Whole words only: "@sketchlink" does not match in "@sketchlinks".
            if (!text.regionMatches(!caseSensitive, start, word, 0, word.length())
                    || isWordPart(text, start - 1) && isWordPart(word, 0)
                    || isWordPart(text, end) && isWordPart(word, word.length() - 1)) {
                continue;
            }
            PsiElement leaf = file.findElementAt(start);
            if (PsiTreeUtil.getParentOfType(leaf, PsiComment.class, false) == null) {
                continue;
            }
            for (PsiElement element = leaf; element != null; element = element instanceof PsiFile ? null : element.getParent()) {
                if (!processor.execute(element, start - element.getTextRange().getStartOffset())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isWordPart(@NotNull String text, int index) {
        return index >= 0 && index < text.length() && Character.isJavaIdentifierPart(text.charAt(index));
    }
}

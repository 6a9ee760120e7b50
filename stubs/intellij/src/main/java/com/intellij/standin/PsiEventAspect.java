// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.pom.tree.events.TreeChangeEvent;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.PsiTreeChangeEventImpl;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the core's POM tree changes into PSI "children changed" events (HOST.md A.2 row 2f). The
 * core's PsiToDocumentSynchronizer listens to them and writes each changed node's new text into
 * the document, so a PSI edit reaches the document.
 */
final class PsiEventAspect implements PomModelAspect {
    @NotNull
    private final TreeAspect treeAspect;
    @NotNull
    private final PsiManagerImpl psiManager;

    PsiEventAspect(@NotNull PomModel model, @NotNull TreeAspect treeAspect, @NotNull Project project) {
        this.treeAspect = treeAspect;
        this.psiManager = (PsiManagerImpl) PsiManager.getInstance(project);
        model.registerAspect(PsiEventAspect.class, this, Collections.singleton(treeAspect));
    }

    @Override
    public void update(@NotNull PomModelEvent event) {
        TreeChangeEvent changes = (TreeChangeEvent) event.getChangeSet(treeAspect);
        if (changes == null) {
            return;
        }
        PsiFile file = (PsiFile) changes.getRootElement().getPsi();
        // The changed nodes come in document order, so each offset is valid after the earlier
        // replacements.
        for (ASTNode node : changes.getChangedElements()) {
            PsiTreeChangeEventImpl psiEvent = new PsiTreeChangeEventImpl(psiManager);
            psiEvent.setParent(node.getPsi());
            psiEvent.setFile(file);
            psiEvent.setOffset(node.getStartOffset());
            psiEvent.setOldLength(changes.getChangesByElement(node).getOldLength());
            psiManager.childrenChanged(psiEvent);
        }
    }
}

// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.pom.PomManager;
import com.intellij.pom.PomModel;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.impl.PomTransactionBase;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.pom.tree.TreeAspectEvent;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLock;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.DocumentCommitProcessor;
import com.intellij.psi.impl.DocumentCommitThread;
import com.intellij.psi.impl.PsiDocumentManagerBase;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.text.DiffLog;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.text.BlockSupport;
import com.intellij.util.Processor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The project's PsiDocumentManager. The core's commits nothing; this one brings a document's
 * changes into its PSI with an incremental reparse, as the platform's DocumentCommitThread does.
 * There is no background commit: documents are committed when asked to.
 */
final class HostDocumentManager extends PsiDocumentManagerBase {
    HostDocumentManager(@NotNull Project project) {
        super(project, PsiManager.getInstance(project), project.getMessageBus(), new Committer());
    }

    /**
     * Without the platform's language injection and checks after the commit, which the core lacks.
     */
    @Override
    public boolean finishCommit(@NotNull Document document, @NotNull List<Processor<Document>> finishProcessors,
                                boolean synchronously, @NotNull Object reason) {
        return finishCommitInWriteAction(document, finishProcessors, synchronously);
    }

    private static final class Committer implements DocumentCommitProcessor {
        @Override
        public void commitSynchronously(@NotNull Document document, @NotNull Project project, @NotNull PsiFile psiFile) {
            ((PsiDocumentManagerBase) PsiDocumentManager.getInstance(project)).finishCommit(document, Collections.singletonList(committed -> {
                reparse(psiFile, committed);
                return true;
            }), true, "commit");
        }

        @Override
        public void commitAsynchronously(@NotNull Project project, @NotNull Document document, @NotNull Object reason,
                                         ModalityState modality) {
        }
    }

    /**
     * Reparses the changed range and applies the difference to the tree in a POM transaction, as
     * DocumentCommitThread.doActualPsiChange does without its CodeStyleManager (not in the core).
     */
    private static void reparse(@NotNull PsiFile psiFile, @NotNull Document document) {
        FileElement tree = ((PsiFileImpl) psiFile).getTreeElement();
        CharSequence text = document.getImmutableCharSequence();
        TextRange changedRange = tree == null ? null : DocumentCommitThread.getChangedPsiRange(psiFile, tree, text);
        if (changedRange == null) {
            return;
        }
        DiffLog diffLog = BlockSupport.getInstance(psiFile.getProject())
                .reparseRange(psiFile, tree, changedRange, text, new EmptyProgressIndicator(), tree.getText());
        synchronized (PsiLock.LOCK) {
            psiFile.getViewProvider().beforeContentsSynchronized();
            PomModel model = PomManager.getModel(psiFile.getProject());
            model.runTransaction(new PomTransactionBase(psiFile, model.getModelAspect(TreeAspect.class)) {
                @NotNull
                @Override
                public PomModelEvent runInner() {
                    return new TreeAspectEvent(model, diffLog.performActualPsiChange(psiFile));
                }
            });
        }
    }
}

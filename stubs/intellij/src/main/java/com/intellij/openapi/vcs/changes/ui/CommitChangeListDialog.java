// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl;
import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.changes.CommitResultHandler;
import com.intellij.openapi.vcs.changes.LocalChangeList;
import com.intellij.standin.ui.HostDialogs;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit dialog lists the changes with the message and commits them on "Commit"; the result
 * handler hears of the commit, not of a cancel.
 */
public class CommitChangeListDialog {
    /**
     * initialSelection, executors and showVcsCommit are ignored here, unlike the platform dialog,
     * which uses them.
     */
    public static boolean commitChanges(@NotNull Project project, @NotNull Collection<Change> changes,
                                        @Nullable LocalChangeList initialSelection,
                                        @Nullable List<CommitExecutor> executors, boolean showVcsCommit,
                                        @Nullable String comment, @Nullable CommitResultHandler customResultHandler) {
        StringBuilder message = new StringBuilder();
        for (Change change : changes) {
            message.append(change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision()).append('\n');
        }
        message.append("\nCommit message: ").append(comment);
        // A plain Commit or Cancel question stands in for the platform dialog, so the message
        // cannot be edited.
        if (HostDialogs.ask("Commit Changes", message.toString(), null, "Commit", "Cancel") != 0) {
            return false;
        }
        boolean committed = ((ChangeListManagerImpl) ChangeListManager.getInstance(project)).commit(changes, comment);
        if (customResultHandler != null) {
            if (committed) {
                customResultHandler.onSuccess(comment == null ? "" : comment);
            }
            else {
                customResultHandler.onFailure();
            }
        }
        return committed;
    }
}

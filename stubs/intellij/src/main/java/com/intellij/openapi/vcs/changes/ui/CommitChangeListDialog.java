// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl;
import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.changes.CommitResultHandler;
import com.intellij.openapi.vcs.changes.LocalChangeList;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No dialog is shown: the changes are committed with the given message at once.
 */
public class CommitChangeListDialog {
    public static boolean commitChanges(@NotNull Project project, @NotNull Collection<Change> changes,
                                        @Nullable LocalChangeList initialSelection,
                                        @Nullable List<CommitExecutor> executors, boolean showVcsCommit,
                                        @Nullable String comment, @Nullable CommitResultHandler customResultHandler) {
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

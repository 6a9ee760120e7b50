// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.ChangeListManager.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ChangeListManager {
    public static ChangeListManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ChangeListManager.class);
    }

    @NotNull
    public abstract FileStatus getStatus(@NotNull VirtualFile file);

    /**
     * @return null if the file has no change to commit
     */
    @Nullable
    public abstract Change getChange(@NotNull VirtualFile file);

    @Nullable
    public abstract LocalChangeList getChangeList(@NotNull String name);

    @NotNull
    public abstract LocalChangeList addChangeList(@NotNull String name, @Nullable String comment);

    @NotNull
    public abstract LocalChangeList getDefaultChangeList();

    /**
     * Commits the changes with the list's comment as message.
     */
    public abstract void commitChanges(@NotNull LocalChangeList changeList, @NotNull List<Change> changes);
}

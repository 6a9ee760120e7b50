// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.history.VcsFileRevision.
package com.intellij.openapi.vcs.history;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The platform interface also declares getCommitMessage.
 */
public interface VcsFileRevision {
    @Nullable
    String getBranchName();

    @Nullable
    String getAuthor();

    @NotNull
    VcsRevisionNumber getRevisionNumber();

    @Nullable
    Date getRevisionDate();
}

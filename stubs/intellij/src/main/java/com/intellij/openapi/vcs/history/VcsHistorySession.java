// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.history.VcsHistorySession.
package com.intellij.openapi.vcs.history;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface VcsHistorySession {
    /**
     * The file's revisions, newest first.
     */
    @NotNull
    List<VcsFileRevision> getRevisionList();
}

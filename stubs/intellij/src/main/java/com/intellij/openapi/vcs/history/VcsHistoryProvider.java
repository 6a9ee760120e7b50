// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.history.VcsHistoryProvider.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The platform interface also declares supportsHistoryForDirectories.
 */
public interface VcsHistoryProvider {
    boolean canShowHistoryFor(@NotNull VirtualFile file);

    @Nullable
    VcsHistorySession createSessionFor(@NotNull FilePath filePath) throws VcsException;
}

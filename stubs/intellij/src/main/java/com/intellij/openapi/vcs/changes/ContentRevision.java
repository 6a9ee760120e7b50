// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.ContentRevision.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

import org.jetbrains.annotations.NotNull;

/**
 * One version of a file: the committed one or the one in the working tree.
 */
public interface ContentRevision {
    @NotNull
    FilePath getFile();
}

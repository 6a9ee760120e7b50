// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.FileStatus.
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

/**
 * The VCS status of a file, with the texts the platform shows for it.
 */
public final class FileStatus {
    public static final FileStatus NOT_CHANGED = new FileStatus("Up to date");
    public static final FileStatus MODIFIED = new FileStatus("Modified");
    public static final FileStatus ADDED = new FileStatus("Added");
    public static final FileStatus DELETED = new FileStatus("Deleted");
    public static final FileStatus UNKNOWN = new FileStatus("Unknown");
    public static final FileStatus IGNORED = new FileStatus("Ignored");

    @NotNull
    private final String text;

    private FileStatus(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    public String getText() {
        return text;
    }
}

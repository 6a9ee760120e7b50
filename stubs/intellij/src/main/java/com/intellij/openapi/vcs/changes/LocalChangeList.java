// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.LocalChangeList.
package com.intellij.openapi.vcs.changes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalChangeList {
    @NotNull
    private final String name;
    @Nullable
    private final String comment;

    public LocalChangeList(@NotNull String name, @Nullable String comment) {
        this.name = name;
        this.comment = comment;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The commit message of the list.
     */
    @Nullable
    public String getComment() {
        return comment;
    }
}

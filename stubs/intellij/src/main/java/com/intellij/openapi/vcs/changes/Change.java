// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.Change.
package com.intellij.openapi.vcs.changes;

import org.jetbrains.annotations.Nullable;

/**
 * A change of one file: no before revision for an added file, no after revision for a deleted
 * one.
 */
public class Change {
    @Nullable
    private final ContentRevision beforeRevision;
    @Nullable
    private final ContentRevision afterRevision;

    public Change(@Nullable ContentRevision beforeRevision, @Nullable ContentRevision afterRevision) {
        this.beforeRevision = beforeRevision;
        this.afterRevision = afterRevision;
    }

    @Nullable
    public ContentRevision getBeforeRevision() {
        return beforeRevision;
    }

    @Nullable
    public ContentRevision getAfterRevision() {
        return afterRevision;
    }
}

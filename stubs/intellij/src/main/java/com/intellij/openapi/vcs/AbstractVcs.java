// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.AbstractVcs.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.update.UpdateEnvironment;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A version control system. The optional parts answer "not supported" by default.
 */
public abstract class AbstractVcs {
    @NotNull
    public abstract String getName();

    /**
     * Abstract here; the platform class implements it and answers centralized unless overridden.
     */
    @NotNull
    public abstract VcsType getType();

    public abstract boolean fileExistsInVcs(@NotNull FilePath path);

    @Nullable
    public abstract VcsHistoryProvider getVcsHistoryProvider();

    @NotNull
    public List<CommitExecutor> getCommitExecutors() {
        return Collections.emptyList();
    }

    @Nullable
    public CheckoutProvider getCheckoutProvider() {
        return null;
    }

    @Nullable
    public UpdateEnvironment getStatusEnvironment() {
        return null;
    }
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.CommitResultHandler.
package com.intellij.openapi.vcs.changes;

import org.jetbrains.annotations.NotNull;

public interface CommitResultHandler {
    void onSuccess(@NotNull String commitMessage);

    void onFailure();
}

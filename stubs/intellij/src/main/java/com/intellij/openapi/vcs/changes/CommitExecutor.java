// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.CommitExecutor.
package com.intellij.openapi.vcs.changes;

public interface CommitExecutor {
}

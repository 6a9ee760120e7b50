// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.history.VcsRevisionNumber.
package com.intellij.openapi.vcs.history;

import org.jetbrains.annotations.NotNull;

public interface VcsRevisionNumber {
    @NotNull
    String asString();
}

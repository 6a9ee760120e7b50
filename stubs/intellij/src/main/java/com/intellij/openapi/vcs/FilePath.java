// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.FilePath.
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

public interface FilePath {
    @NotNull
    String getPath();
}

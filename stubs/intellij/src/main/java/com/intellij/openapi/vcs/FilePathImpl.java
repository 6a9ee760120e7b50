// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.FilePathImpl.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class FilePathImpl implements FilePath {
    @NotNull
    private final VirtualFile file;

    public FilePathImpl(@NotNull VirtualFile file) {
        this.file = file;
    }

    @NotNull
    @Override
    public String getPath() {
        return file.getPath();
    }
}

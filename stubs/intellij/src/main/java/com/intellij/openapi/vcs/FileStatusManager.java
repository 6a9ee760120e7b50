// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.FileStatusManager.
package com.intellij.openapi.vcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class FileStatusManager {
    public static FileStatusManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, FileStatusManager.class);
    }

    @NotNull
    public abstract FileStatus getStatus(@NotNull VirtualFile file);
}

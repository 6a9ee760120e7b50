// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.ProjectLevelVcsManager.
package com.intellij.openapi.vcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectLevelVcsManager {
    public static ProjectLevelVcsManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectLevelVcsManager.class);
    }

    /**
     * @return null if no VCS manages the file
     */
    @Nullable
    public abstract AbstractVcs getVcsFor(@NotNull VirtualFile file);
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.project.ProjectManager.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ServiceManager;

import org.jetbrains.annotations.NotNull;

public abstract class ProjectManager {
    public static ProjectManager getInstance() {
        return ServiceManager.getService(ProjectManager.class);
    }

    @NotNull
    public abstract Project[] getOpenProjects();
}

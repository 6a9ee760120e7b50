// Stand-in for the IntelliJ platform class com.intellij.openapi.wm.ToolWindowManager.
package com.intellij.openapi.wm;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The tool windows of a project.
 */
public abstract class ToolWindowManager {
    public static ToolWindowManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ToolWindowManager.class);
    }

    /**
     * Registers an available, hidden tool window. An id that is registered already returns that
     * tool window.
     */
    @NotNull
    public abstract ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor);

    public abstract void unregisterToolWindow(@NotNull String id);
}

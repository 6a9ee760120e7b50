// Stand-in for the IntelliJ platform class com.intellij.openapi.wm.WindowManager.
package com.intellij.openapi.wm;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * The windows of the open projects.
 */
public abstract class WindowManager {
    public static WindowManager getInstance() {
        return ServiceManager.getService(WindowManager.class);
    }

    @Nullable
    public abstract StatusBar getStatusBar(@Nullable Project project);
}

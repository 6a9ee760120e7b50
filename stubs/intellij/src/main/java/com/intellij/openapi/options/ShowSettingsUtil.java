// Stand-in for the IntelliJ platform class com.intellij.openapi.options.ShowSettingsUtil.
package com.intellij.openapi.options;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens settings pages.
 */
public abstract class ShowSettingsUtil {
    public static ShowSettingsUtil getInstance() {
        return ServiceManager.getService(ShowSettingsUtil.class);
    }

    /**
     * Shows the page in a modal dialog with OK, Cancel and Apply.
     */
    public abstract void showSettingsDialog(@Nullable Project project, @NotNull Configurable configurable);
}

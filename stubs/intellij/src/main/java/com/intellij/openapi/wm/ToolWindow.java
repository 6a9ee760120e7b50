// Stand-in for the IntelliJ platform interface com.intellij.openapi.wm.ToolWindow.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel docked at a side of the project window. The runnables run once the change is done.
 */
public interface ToolWindow {
    void setTitle(@Nullable String title);

    boolean isAvailable();

    /**
     * An unavailable tool window is hidden and cannot be shown.
     */
    void setAvailable(boolean available, @Nullable Runnable runnable);

    boolean isVisible();

    boolean isActive();

    void show(@Nullable Runnable runnable);

    void hide(@Nullable Runnable runnable);

    @NotNull
    ContentManager getContentManager();
}

// Stand-in for the IntelliJ platform interface com.intellij.ui.content.ContentManager.
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

/**
 * The tabs of a tool window.
 */
public interface ContentManager {
    /**
     * Adds the content as a tab and selects it.
     */
    void addContent(@NotNull Content content);
}

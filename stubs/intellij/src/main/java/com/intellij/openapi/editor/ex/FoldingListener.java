// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.ex.FoldingListener.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.FoldRegion;

import org.jetbrains.annotations.NotNull;

/**
 * Hears fold regions being expanded or collapsed, and the end of each folding update.
 */
public interface FoldingListener {
    void onFoldRegionStateChange(@NotNull FoldRegion region);

    void onFoldProcessingEnd();
}

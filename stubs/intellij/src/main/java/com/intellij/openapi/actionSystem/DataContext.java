// Stand-in for the IntelliJ platform interface com.intellij.openapi.actionSystem.DataContext.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers data ids (see DataKeys) for the place an action runs at.
 */
public interface DataContext {
    @Nullable
    Object getData(@NotNull @NonNls String dataId);
}

// Stand-in for the IntelliJ platform interface com.intellij.openapi.actionSystem.DataProvider.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implemented by Swing components that supply data to the data context of their descendants.
 */
public interface DataProvider {
    @Nullable
    Object getData(@NotNull @NonNls String dataId);
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.components.PersistentStateComponent.
package com.intellij.openapi.components;

import org.jetbrains.annotations.Nullable;

/**
 * A component whose state the host loads at start and stores on exit (see {@link State}).
 */
public interface PersistentStateComponent<T> {
    @Nullable
    T getState();

    void loadState(T state);
}

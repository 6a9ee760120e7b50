// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.Balloon.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

import org.jetbrains.annotations.NotNull;

/**
 * A small notification window next to a point.
 */
public interface Balloon {
    enum Position {
        atRight
    }

    void show(@NotNull RelativePoint target, @NotNull Position preferredPosition);
}

// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.JBPopup.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A popup window. After cancel it is disposed and cannot be shown again.
 */
public interface JBPopup {
    void show(@NotNull RelativePoint point);

    void cancel();

    boolean isVisible();

    boolean isDisposed();

    @NotNull
    JComponent getContent();

    void setSize(@NotNull Dimension size);

    void setLocation(@NotNull Point screenPoint);

    void setRequestFocus(boolean requestFocus);
}

// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.JBPopupListener.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

/**
 * Hears a popup being closed.
 */
public interface JBPopupListener {
    void onClosed(@NotNull LightweightWindowEvent event);
}

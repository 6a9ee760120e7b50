// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.JBPopupAdapter.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

/**
 * A JBPopupListener with an empty body.
 */
public abstract class JBPopupAdapter implements JBPopupListener {
    @Override
    public void onClosed(@NotNull LightweightWindowEvent event) {
    }
}

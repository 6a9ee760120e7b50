// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.LightweightWindowEvent.
package com.intellij.openapi.ui.popup;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * A popup being closed; the source is the popup.
 */
public class LightweightWindowEvent extends EventObject {
    public LightweightWindowEvent(@NotNull JBPopup popup) {
        super(popup);
    }
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.MessageType.
package com.intellij.openapi.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a notification; it gives the balloon its colour.
 */
public class MessageType {
    public static final MessageType ERROR = new MessageType(new Color(0xFFCCCC));
    public static final MessageType INFO = new MessageType(new Color(0xBAEEBA));

    private final Color myPopupBackground;

    private MessageType(@NotNull Color popupBackground) {
        myPopupBackground = popupBackground;
    }

    @NotNull
    public Color getPopupBackground() {
        return myPopupBackground;
    }
}

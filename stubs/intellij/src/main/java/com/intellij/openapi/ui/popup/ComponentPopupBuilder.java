// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.ComponentPopupBuilder.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Processor;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a popup around a component; every setter returns the builder.
 */
public interface ComponentPopupBuilder {
    @NotNull
    ComponentPopupBuilder setTitle(@Nullable String title);

    @NotNull
    ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel);

    @NotNull
    ComponentPopupBuilder setCancelOnClickOutside(boolean cancel);

    @NotNull
    ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel);

    @NotNull
    ComponentPopupBuilder setResizable(boolean resizable);

    @NotNull
    ComponentPopupBuilder setMovable(boolean movable);

    @NotNull
    ComponentPopupBuilder setMinSize(@Nullable Dimension minSize);

    @NotNull
    ComponentPopupBuilder setRequestFocus(boolean requestFocus);

    @NotNull
    ComponentPopupBuilder setLocateWithinScreenBounds(boolean within);

    /**
     * Shows a pin button that calls the processor.
     */
    @NotNull
    ComponentPopupBuilder setCouldPin(@Nullable Processor<JBPopup> callback);

    @NotNull
    ComponentPopupBuilder addListener(@NotNull JBPopupListener listener);

    @NotNull
    JBPopup createPopup();
}

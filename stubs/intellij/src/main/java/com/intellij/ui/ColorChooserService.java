// Stand-in for the IntelliJ platform class com.intellij.ui.ColorChooserService.
package com.intellij.ui;

import com.intellij.openapi.components.ServiceManager;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a modal colour chooser.
 */
public abstract class ColorChooserService {
    public static ColorChooserService getInstance() {
        return ServiceManager.getService(ColorChooserService.class);
    }

    /**
     * Returns the chosen colour, or null when the dialog was cancelled.
     */
    @Nullable
    public abstract Color showDialog(@Nullable Component parent, @NotNull String caption, @Nullable Color preselectedColor,
                                     boolean enableOpacity, @NotNull List<ColorPickerListener> listeners, boolean opacityInPercent);
}

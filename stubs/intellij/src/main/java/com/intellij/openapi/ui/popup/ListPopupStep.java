// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.ListPopupStep.
package com.intellij.openapi.ui.popup;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of a list popup: its values and how each is shown.
 */
public interface ListPopupStep<T> extends PopupStep<T> {
    @NotNull
    List<T> getValues();

    @Nullable
    Icon getIconFor(T value);

    @NotNull
    String getTextFor(T value);
}

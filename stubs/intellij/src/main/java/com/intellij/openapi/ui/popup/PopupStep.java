// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.PopupStep.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.Nullable;

/**
 * The model of one popup.
 */
public interface PopupStep<T> {
    /**
     * Returned by onChosen when no further step follows.
     */
    PopupStep FINAL_CHOICE = null;

    @Nullable
    String getTitle();

    @Nullable
    PopupStep onChosen(T selectedValue, boolean finalChoice);
}

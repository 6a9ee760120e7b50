// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.DialogWrapper.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Only the nested DoNotAskOption is used.
 */
public abstract class DialogWrapper {
    /**
     * A "do not ask again" check box of a dialog. When it is ticked, the dialog calls
     * setToBeShown(false, exitCode) after it closes.
     */
    public interface DoNotAskOption {
        boolean isToBeShown();

        void setToBeShown(boolean toBeShown, int exitCode);

        boolean canBeHidden();

        boolean shouldSaveOptionsOnCancel();

        @NotNull
        String getDoNotShowMessage();
    }
}

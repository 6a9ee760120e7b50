// Stand-in for the IntelliJ platform class com.intellij.util.ui.ConfirmationDialog.
package com.intellij.util.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.standin.ui.HostDialogs;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A modal OK/Cancel question.
 */
public class ConfirmationDialog {
    /**
     * Returns true when the user chose okText.
     */
    public static boolean requestForConfirmation(@NotNull VcsShowConfirmationOption option, @NotNull Project project,
                                                 @NotNull String message, @NotNull String title, @Nullable Icon icon,
                                                 @NotNull String okText, @NotNull String cancelText) {
        return HostDialogs.ask(title, message, null, okText, cancelText) == 0;
    }
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.ActionGroup.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group of actions. Running a group does nothing; hosts show its children.
 */
public abstract class ActionGroup extends AnAction {
    @NotNull
    public abstract AnAction[] getChildren(@Nullable AnActionEvent e);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.ActionManager.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.ActionCallback;

import java.awt.Component;
import java.awt.event.InputEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry of the actions and groups by id.
 */
public abstract class ActionManager {
    public static ActionManager getInstance() {
        return ServiceManager.getService(ActionManager.class);
    }

    @Nullable
    public abstract AnAction getAction(@NotNull String id);

    public abstract boolean isGroup(@NotNull String id);

    @NotNull
    public abstract ActionPopupMenu createActionPopupMenu(@NotNull String place, @NotNull ActionGroup group);

    /**
     * Updates the action in the data context of the component, then runs it when it is enabled.
     */
    @NotNull
    public abstract ActionCallback tryToExecute(@NotNull AnAction action, @Nullable InputEvent inputEvent,
                                                @Nullable Component contextComponent, @Nullable String place, boolean now);
}

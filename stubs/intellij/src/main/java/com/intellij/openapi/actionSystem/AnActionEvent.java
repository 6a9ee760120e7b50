// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.AnActionEvent.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of one update or run of an action: its data context and presentation.
 */
public class AnActionEvent {
    private final DataContext myDataContext;
    private final Presentation myPresentation;

    /**
     * Only the data context and presentation are kept; the platform's event also keeps the input
     * event, place and modifiers.
     */
    public AnActionEvent(@Nullable InputEvent inputEvent, @NotNull DataContext dataContext, @NotNull String place,
                         @NotNull Presentation presentation, @NotNull ActionManager actionManager, int modifiers) {
        myDataContext = dataContext;
        myPresentation = presentation;
    }

    @Nullable
    public Project getProject() {
        return (Project) myDataContext.getData("project");
    }

    @NotNull
    public Presentation getPresentation() {
        return myPresentation;
    }

    @Nullable
    public <T> T getData(@NotNull DataKey<T> key) {
        return key.getData(myDataContext);
    }

    @NotNull
    public DataContext getDataContext() {
        return myDataContext;
    }
}

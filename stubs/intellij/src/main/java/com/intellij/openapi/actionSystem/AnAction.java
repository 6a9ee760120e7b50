// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.AnAction.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

/**
 * An action of a menu, toolbar or popup. The template presentation holds the text and icon from
 * plugin.xml; every place that shows the action gets a copy of it.
 */
public abstract class AnAction {
    private final Presentation myTemplatePresentation = new Presentation();

    public abstract void actionPerformed(@NotNull AnActionEvent e);

    /**
     * Called before the action is shown or run; it may change e.getPresentation().
     */
    public void update(@NotNull AnActionEvent e) {
    }

    @NotNull
    public final Presentation getTemplatePresentation() {
        return myTemplatePresentation;
    }
}

package com.intellij.standin.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group of plugin.xml or of the host. A popup group shows as a submenu; the children of any
 * other group are shown in place.
 */
public class HostActionGroup extends ActionGroup {
    private final List<AnAction> myChildren = new CopyOnWriteArrayList<>();
    private final boolean myPopup;

    public HostActionGroup(@Nullable String text, boolean popup) {
        getTemplatePresentation().setText(text);
        myPopup = popup;
    }

    public void add(@NotNull AnAction action) {
        myChildren.add(action);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        return myChildren.toArray(new AnAction[0]);
    }

    public boolean isPopup() {
        return myPopup;
    }
}

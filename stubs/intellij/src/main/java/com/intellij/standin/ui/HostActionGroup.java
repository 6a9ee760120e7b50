// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group of plugin.xml or of the host.
 */
public class HostActionGroup extends ActionGroup {
    private final List<AnAction> myChildren = new CopyOnWriteArrayList<>();

    public void add(@NotNull AnAction action) {
        myChildren.add(action);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        return myChildren.toArray(new AnAction[0]);
    }
}

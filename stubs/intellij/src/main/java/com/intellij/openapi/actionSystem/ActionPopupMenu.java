// Stand-in for the IntelliJ platform interface com.intellij.openapi.actionSystem.ActionPopupMenu.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

/**
 * A popup menu built from an action group.
 */
public interface ActionPopupMenu {
    @NotNull
    JPopupMenu getComponent();
}

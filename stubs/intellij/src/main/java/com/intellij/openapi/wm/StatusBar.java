// Stand-in for the IntelliJ platform interface com.intellij.openapi.wm.StatusBar.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The status bar at the bottom of a project window.
 */
public interface StatusBar {
    @NotNull
    JComponent getComponent();
}

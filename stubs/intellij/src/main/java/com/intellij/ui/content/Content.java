// Stand-in for the IntelliJ platform interface com.intellij.ui.content.Content.
package com.intellij.ui.content;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A tab of a tool window.
 */
public interface Content {
    @NotNull
    JComponent getComponent();

    @NotNull
    String getDisplayName();
}

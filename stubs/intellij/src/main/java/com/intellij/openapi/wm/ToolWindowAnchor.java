// Stand-in for the IntelliJ platform class com.intellij.openapi.wm.ToolWindowAnchor.
package com.intellij.openapi.wm;

/**
 * The side of the window a tool window is docked at.
 */
public final class ToolWindowAnchor {
    public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor();

    private ToolWindowAnchor() {
    }
}

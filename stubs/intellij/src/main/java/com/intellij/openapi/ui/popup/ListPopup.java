// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.ListPopup.
package com.intellij.openapi.ui.popup;

/**
 * A popup showing a list of values.
 */
public interface ListPopup extends JBPopup {
}

// Stand-in for the IntelliJ platform interface com.intellij.ui.ColorPickerListener.
package com.intellij.ui;

/**
 * Hears the colour chosen in a colour picker; no member is used.
 */
public interface ColorPickerListener {
}

// Stand-in for the IntelliJ platform enum com.intellij.openapi.editor.markup.HighlighterTargetArea.
package com.intellij.openapi.editor.markup;

/**
 * The area a highlighter covers.
 */
public enum HighlighterTargetArea {
    EXACT_RANGE
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.markup.HighlighterLayer.
package com.intellij.openapi.editor.markup;

/**
 * Layers of highlighters; a higher layer paints over a lower one.
 */
public interface HighlighterLayer {
    int SELECTION = 6000;
}

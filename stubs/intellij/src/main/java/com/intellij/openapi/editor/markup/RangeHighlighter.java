// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.markup.RangeHighlighter.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

/**
 * A highlighted range of an editor's text.
 */
public interface RangeHighlighter extends RangeMarker {
}

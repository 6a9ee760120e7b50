// Stand-in for the IntelliJ platform interface com.intellij.openapi.editor.FoldingModel.
package com.intellij.openapi.editor;

/**
 * The fold regions of an editor; see impl.FoldingModelImpl.
 */
public interface FoldingModel {
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.DataKeys.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/**
 * The platform's data keys that the plugin reads.
 */
public class DataKeys {
    public static final DataKey<Editor> EDITOR = DataKey.create("editor");
    public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
    public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");
}

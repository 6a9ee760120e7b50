// Stand-in for the IntelliJ platform class com.intellij.psi.search.TextOccurenceProcessor.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface TextOccurenceProcessor {
    /**
     * @return false to stop the search
     */
    boolean execute(@NotNull PsiElement element, int offsetInElement);
}

// Stand-in for the IntelliJ platform class com.intellij.psi.search.PsiSearchHelper.
package com.intellij.psi.search;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface PsiSearchHelper {

    class SERVICE {
        private SERVICE() {
        }

        public static PsiSearchHelper getInstance(@NotNull Project project) {
            return ServiceManager.getService(project, PsiSearchHelper.class);
        }
    }

    /**
     * Calls the processor for each occurrence of the word in the scope's files.
     *
     * @return false if the processor stopped the search
     */
    boolean processElementsWithWord(@NotNull TextOccurenceProcessor processor, @NotNull SearchScope searchScope,
                                    @NotNull String text, short searchContext, boolean caseSensitive,
                                    boolean processInjectedPsi);
}

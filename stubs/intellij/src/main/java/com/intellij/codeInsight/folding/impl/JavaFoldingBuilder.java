// Stand-in for the IntelliJ platform class com.intellij.codeInsight.folding.impl.JavaFoldingBuilder.
package com.intellij.codeInsight.folding.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiNewExpression;

import org.jetbrains.annotations.NotNull;

/**
 * The Java folding builder; all folding logic comes from the served JavaFoldingBuilderBase.
 */
public class JavaFoldingBuilder extends JavaFoldingBuilderBase {

    /**
     * The default right margin of the code style, 120 columns.
     */
    @Override
    protected boolean isBelowRightMargin(@NotNull Project project, int lineLength) {
        return lineLength <= 120;
    }

    @Override
    protected boolean shouldShowExplicitLambdaType(@NotNull PsiAnonymousClass anonymousClass,
                                                   @NotNull PsiNewExpression expression) {
        return false;
    }
}

// Stand-in for the IntelliJ platform class com.intellij.openapi.module.ModuleUtil.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleUtil {
    /**
     * A host project has exactly one module, registered as a project service.
     */
    @Nullable
    public static Module findModuleForPsiElement(@NotNull PsiElement element) {
        return ServiceManager.getService(element.getProject(), Module.class);
    }
}

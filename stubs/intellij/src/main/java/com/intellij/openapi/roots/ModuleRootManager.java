// Stand-in for the IntelliJ platform class com.intellij.openapi.roots.ModuleRootManager.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleRootManager {
    public static ModuleRootManager getInstance(@NotNull Module module) {
        return ModuleServiceManager.getService(module, ModuleRootManager.class);
    }

    @NotNull
    public abstract VirtualFile[] getSourceRoots(boolean includingTests);
}

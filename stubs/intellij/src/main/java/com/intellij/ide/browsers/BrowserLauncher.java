// Stand-in for the IntelliJ platform class com.intellij.ide.browsers.BrowserLauncher.
package com.intellij.ide.browsers;

import com.intellij.openapi.components.ServiceManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BrowserLauncher {
    public static BrowserLauncher getInstance() {
        return ServiceManager.getService(BrowserLauncher.class);
    }

    public abstract void browse(@NotNull String url, @Nullable WebBrowser browser);
}

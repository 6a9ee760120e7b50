// Stand-in for the IntelliJ platform class com.intellij.ide.browsers.WebBrowser.
package com.intellij.ide.browsers;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class WebBrowser {
    @NotNull
    private final UUID id;
    @NotNull
    private final String name;
    @NotNull
    private final BrowserFamily family;

    public WebBrowser(@NotNull UUID id, @NotNull String name, @NotNull BrowserFamily family) {
        this.id = id;
        this.name = name;
        this.family = family;
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public BrowserFamily getFamily() {
        return family;
    }

    /**
     * The name, shown where browsers are listed.
     */
    @Override
    public String toString() {
        return name;
    }
}

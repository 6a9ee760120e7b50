// Stand-in for the IntelliJ platform class com.intellij.ide.browsers.WebBrowserManager.
package com.intellij.ide.browsers;

import com.intellij.openapi.components.ServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One browser per family. The ids are derived from the names, so an id saved in the settings
 * finds its browser again after a restart.
 */
public class WebBrowserManager {
    private final List<WebBrowser> browsers = new ArrayList<>();

    public WebBrowserManager() {
        add("Firefox", BrowserFamily.FIREFOX);
        add("Internet Explorer", BrowserFamily.EXPLORER);
    }

    private void add(@NotNull String name, @NotNull BrowserFamily family) {
        browsers.add(new WebBrowser(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, family));
    }

    public static WebBrowserManager getInstance() {
        return ServiceManager.getService(WebBrowserManager.class);
    }

    @NotNull
    public List<WebBrowser> getActiveBrowsers() {
        return browsers;
    }

    @Nullable
    public WebBrowser getFirstBrowser(@NotNull BrowserFamily family) {
        return browsers.stream().filter(browser -> browser.getFamily() == family).findFirst().orElse(null);
    }

    @Nullable
    public WebBrowser findBrowserById(@Nullable String id) {
        return browsers.stream().filter(browser -> browser.getId().toString().equals(id)).findFirst().orElse(null);
    }
}

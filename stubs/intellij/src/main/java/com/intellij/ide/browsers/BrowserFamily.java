// Stand-in for the IntelliJ platform class com.intellij.ide.browsers.BrowserFamily.
package com.intellij.ide.browsers;

public enum BrowserFamily {
    FIREFOX,
    EXPLORER
}

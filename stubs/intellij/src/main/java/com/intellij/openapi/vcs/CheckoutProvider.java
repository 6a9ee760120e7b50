// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.CheckoutProvider.
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

public interface CheckoutProvider {
    @NotNull
    String getVcsName();
}

// Stand-in for the IntelliJ platform class com.intellij.psi.search.UsageSearchContext.
package com.intellij.psi.search;

public interface UsageSearchContext {
    short IN_COMMENTS = 0x2;
}

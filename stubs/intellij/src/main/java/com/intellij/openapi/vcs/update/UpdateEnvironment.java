// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.update.UpdateEnvironment.
package com.intellij.openapi.vcs.update;

public interface UpdateEnvironment {
}

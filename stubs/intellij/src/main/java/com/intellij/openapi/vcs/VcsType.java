// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.VcsType.
package com.intellij.openapi.vcs;

public enum VcsType {
    distributed
}

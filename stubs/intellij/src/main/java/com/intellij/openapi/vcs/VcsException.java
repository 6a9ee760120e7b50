// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.VcsException.
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
    public VcsException(String message) {
        super(message);
    }
}

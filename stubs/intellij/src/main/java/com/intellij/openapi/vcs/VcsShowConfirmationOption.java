// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.VcsShowConfirmationOption.
package com.intellij.openapi.vcs;

public interface VcsShowConfirmationOption {
    VcsShowConfirmationOption STATIC_SHOW_CONFIRMATION = new VcsShowConfirmationOption() {
    };
}

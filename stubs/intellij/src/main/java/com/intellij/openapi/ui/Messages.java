// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.Messages.
package com.intellij.openapi.ui;

/**
 * The exit codes of the message dialogs.
 */
public class Messages {
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
}

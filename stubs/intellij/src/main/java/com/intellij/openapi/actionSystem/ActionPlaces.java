// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.ActionPlaces.
package com.intellij.openapi.actionSystem;

/**
 * Names of the places actions are shown at.
 */
public abstract class ActionPlaces {
    public static final String EDITOR_POPUP = "EditorPopup";
    public static final String MAIN_MENU = "MainMenu";
    public static final String MAIN_TOOLBAR = "MainToolbar";
}

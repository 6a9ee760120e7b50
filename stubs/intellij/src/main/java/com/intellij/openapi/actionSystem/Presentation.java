// Stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.Presentation.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How an action looks at one place: text, icon, enabled and visible.
 */
public final class Presentation implements Cloneable {
    private String myText;
    private Icon myIcon;
    private boolean myEnabled = true;
    private boolean myVisible = true;

    @Nullable
    public String getText() {
        return myText;
    }

    /**
     * None of these setters notify anyone, whereas the platform's Presentation fires property
     * change events to its listeners.
     */
    public void setText(@Nullable String text) {
        myText = text;
    }

    @Nullable
    public Icon getIcon() {
        return myIcon;
    }

    public void setIcon(@Nullable Icon icon) {
        myIcon = icon;
    }

    public boolean isEnabled() {
        return myEnabled;
    }

    public void setEnabled(boolean enabled) {
        myEnabled = enabled;
    }

    public boolean isVisible() {
        return myVisible;
    }

    public void setVisible(boolean visible) {
        myVisible = visible;
    }

    @Override
    @NotNull
    public Presentation clone() {
        try {
            return (Presentation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

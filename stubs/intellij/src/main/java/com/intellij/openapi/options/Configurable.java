// Stand-in for the IntelliJ platform interface com.intellij.openapi.options.Configurable.
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * A settings page. The host calls createComponent and reset before showing it, isModified and
 * apply on OK and Apply, and disposeUIResources when it closes.
 */
public interface Configurable {
    @Nls
    String getDisplayName();

    @Nullable
    String getHelpTopic();

    @Nullable
    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    void reset();

    void disposeUIResources();
}

// Stand-in for the IntelliJ platform interface com.intellij.ui.content.ContentFactory.
package com.intellij.ui.content;

import com.intellij.openapi.components.ServiceManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Creates tool window contents.
 */
public interface ContentFactory {
    /**
     * Only createContent is declared; IntelliJ's ContentFactory also creates content managers.
     */
    @NotNull
    Content createContent(@NotNull JComponent component, @NotNull String displayName, boolean isLockable);

    class SERVICE {
        private SERVICE() {
        }

        public static ContentFactory getInstance() {
            return ServiceManager.getService(ContentFactory.class);
        }
    }
}

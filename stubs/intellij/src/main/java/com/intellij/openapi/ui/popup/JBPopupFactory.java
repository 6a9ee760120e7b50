// Stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.JBPopupFactory.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.ui.MessageType;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates popups and balloons.
 */
public abstract class JBPopupFactory {
    public static JBPopupFactory getInstance() {
        return ServiceManager.getService(JBPopupFactory.class);
    }

    /**
     * A popup listing step.getValues(); choosing one calls step.onChosen(value, true).
     */
    @NotNull
    public abstract ListPopup createListPopup(@NotNull ListPopupStep step);

    @NotNull
    public abstract ComponentPopupBuilder createComponentPopupBuilder(@NotNull JComponent content,
                                                                      @Nullable JComponent preferableFocusComponent);

    @NotNull
    public abstract BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @NotNull MessageType messageType,
                                                                @Nullable HyperlinkListener listener);
}

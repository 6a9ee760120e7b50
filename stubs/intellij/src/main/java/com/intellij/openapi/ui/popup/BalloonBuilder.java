// Stand-in for the IntelliJ platform interface com.intellij.openapi.ui.popup.BalloonBuilder.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a balloon.
 */
public interface BalloonBuilder {
    /**
     * The balloon closes this many milliseconds after it is shown.
     */
    @NotNull
    BalloonBuilder setFadeoutTime(long fadeoutTime);

    @NotNull
    Balloon createBalloon();
}

/*
 * Hooks that take over placing and drawing a given OverlayComponent, with its Graphics when
 * painting.
 */
package plg.overlay;

import java.awt.Graphics;

import org.jetbrains.annotations.NotNull;

public interface OverlayElementCustomDrawable {

  void updateLocationAndSize(@NotNull final OverlayComponent canvasComponent);

  void paintComponent(@NotNull final OverlayComponent canvasComponent, @NotNull final Graphics g);
}

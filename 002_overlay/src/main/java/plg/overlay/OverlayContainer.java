/*
 * Contract for a host of overlay elements on one editor: it exposes the editor and its current
 * size, manages the element collection, and revalidates or repaints all icons.
 */
package plg.overlay;

import com.intellij.openapi.editor.Editor;

import java.awt.Dimension;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface OverlayContainer {
    Dimension getCurrentContainerSize();

    @NotNull
    Editor getEditor();

    void addOverlayElement(@NotNull OverlayElement overlayElement);

    void removeOverlayElement(@NotNull OverlayElement overlayElement);

    Collection<OverlayElement> getOverlayElements();

    void revalidateAllIcons();

    void repaintAllIcons();
}

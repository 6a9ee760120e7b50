/*
 * Extends a link anchor with a preview: an optional location URL, a panel and a preview item, plus
 * calls that prepare or conditionally clear preview data.
 */
package plg.sketchlinks;

import java.net.URL;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.ui.preview.PreviewItem;

public interface PreviewableAnchor extends LinkAnchor {
    @Nullable
    URL getPreviewLocation();

    void setPreviewLocation(@NotNull URL previewLocation);

    @NotNull
    JPanel getPreview();

    @NotNull
    PreviewItem getPreviewItem();

    boolean clearPreviewDataIfOld(boolean forceClear);

    void preparePreview();
}

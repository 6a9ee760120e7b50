/*
 * Describes one sketch preview: its Swing panel, the anchor it belongs to, its highlighted IDs and
 * the time it was last accessed. Listeners are told of changes under the property names declared
 * here, and the item can be switched between tool-window and edit modes.
 */
package plg.ui.preview;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;

import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Set;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LinkAnchor;

public interface PreviewItem extends DataProvider {

    /**
     * Key under which an item can be looked up through the data provider mechanism.
     */
    DataKey<PreviewItem> DATA_KEY = DataKey.create("sketchlink.previewItem");

    String HIGHLIGHTED_IDS_PROPERTY = "highlightedIDs";
    String TIME_OF_LAST_ACCESS_PROPERTY = "timeOfLastAccess";

    @NotNull Set<String> getHighlightedIDs();
    void setHighlightedIDs(@NotNull Set<String> ids);

    @NotNull Set<String> getHighlightedIDsInThisItem();
    @NotNull LinkAnchor getAnchorOfSketch();

    @NotNull JPanel getPanel();
    void setRemoteLocation(@NotNull URL remote);
    long getTimeOfLastAccess();

    void clear();

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);
    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    /**
     * The scroll bar width is passed in so the item can size itself to the space left beside the
     * scroll bar.
     */
    void setWidth(int width, int scrollBarWidth);

    void setToolWindowMode(boolean enabled);
    void setEditMode(boolean enabled);
}

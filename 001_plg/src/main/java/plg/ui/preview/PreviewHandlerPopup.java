/*
 * Shows a project's link anchors as rows in a lightweight list popup at a stored screen point.
 * When the pointer rests on a row whose anchor can be previewed, a second popup holding that
 * anchor's preview opens beside the list after a delay taken from the project settings. Mouse
 * listeners on the list change the selection and call showPreviewAnchor, which fills one shared
 * container panel and then either resizes an open preview popup or schedules createNewPreviewPopup
 * on an Alarm. Content and highlighted IDs are held here and pushed into each previewable anchor's
 * preview item, and changing the content while the list is open closes and rebuilds it. unregister
 * cancels both popups and any pending preview.
 */
package plg.ui.preview;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.util.Alarm;
import com.intellij.util.Processor;
import com.intellij.util.containers.ConcurrentHashSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.PreviewableAnchor;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchMetadataTypeS;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import plg.websocket.commands.builder.LoggingRequestBuilder;

public class PreviewHandlerPopup extends PreviewHandlerBase {
    @NotNull
    private final Project project;

    @NotNull
    private final JComponent myPreviewContainer;

    @NotNull
    private final MouseMotionListener myMouseMotionListener;
    @NotNull
    private final MouseListener myMouseListener;

    /**
     * Anchors in row order; rows are built from this list only when a new list popup is created,
     * so edits appear only after a rebuild.
     */
    @NotNull
    private List<LinkAnchor> content = new ArrayList<>();
    /**
     * Held in a concurrent set; the same instance, not a copy, is returned by getHighlighting and
     * handed to every preview item.
     */
    @NotNull
    private Set<String> linkedIDs = new ConcurrentHashSet<>();
    @NotNull
    private String currentTitle = "";
    @NotNull
    private RelativePoint relativeLocation = new RelativePoint(new Point(0, 0));
    /**
     * Null until the first setVisible(true). It is always set before any preview is requested,
     * because previews are requested only from the listeners attached to the list built there.
     */
    private JBPopup myListPopup;
    /**
     * Null when this code has cancelled the preview. A popup closed by a click outside keeps its
     * reference but stops being visible, which is why showPreviewAnchor checks isVisible.
     */
    @Nullable
    private JBPopup myPreviewPopup;
    /**
     * Created lazily for each pending preview and set back to null once that request runs or is
     * cancelled.
     */
    @Nullable
    private Alarm myAlarmTimeTillPreview;

    /**
     * Starts as the container's size; later it records the container size and preview size. Its
     * width is fed back to the next preview item, so a width the user resized to carries over
     * between anchors.
     */
    private Dimension myPreviewLastDimension = new Dimension(500, 400);

    public PreviewHandlerPopup(@NotNull final Project project) {
        super();
        this.project = project;
        //Container holding the sketch preview
        myPreviewContainer = new JPanel(new BorderLayout(0, 0));
        myPreviewContainer.setSize(myPreviewLastDimension);

        // Created once so that unregister can remove exactly the instances that setVisible added
        // to the list.
        myMouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(@NotNull final MouseEvent e) {
                Point pointMouse = e.getPoint();

                if (!(e.getComponent() instanceof JBList)) {
                    return;
                }

                JBList list = (JBList) e.getComponent();
                int newIndex = list.locationToIndex(pointMouse);

                // An unchanged row returns early, so moving within one row neither restarts the
                // preview delay nor rebuilds the panel.
                if (newIndex == list.getSelectedIndex()) {
                    return;
                }
                list.clearSelection();
                list.setSelectedIndex(newIndex);

                // The upload row, the link row and plain anchor rows pass null, which closes any
                // open preview and drops a pending one.
                if (list.getSelectedValue() instanceof PreviewListItem) {
                    showPreviewAnchor(((PreviewListItem) list.getSelectedValue()).getSketchAnchor());
                } else {
                    showPreviewAnchor(null);
                }
            }
        };

        // mouseEntered repeats the hover logic without clearing the selection first, so a preview
        // can start as soon as the pointer enters the list.
        myMouseListener = new MouseAdapter() {
            @Override
            public void mouseEntered(@NotNull final MouseEvent e) {
                if (!(e.getComponent() instanceof JBList)) {
                    return;
                }

                JBList list = (JBList) e.getComponent();

                Point pointMouse = e.getPoint();
                int newIndex = list.locationToIndex(pointMouse);
                if (newIndex == list.getSelectedIndex()) {
                    return;
                }
                list.setSelectedIndex(newIndex);

                if (list.getSelectedValue() instanceof PreviewListItem) {
                    showPreviewAnchor(((PreviewListItem) list.getSelectedValue()).getSketchAnchor());
                } else {
                    showPreviewAnchor(null);
                }
            }

            // A click does what the row under the pointer stands for.
            @Override
            public void mouseClicked(@NotNull final MouseEvent e) {
                if (!(e.getComponent() instanceof JBList)) {
                    return;
                }
                JBList list = (JBList) e.getComponent();
                // locationToIndex gives -1 only for an empty list. Every model element is a
                // ListItem built in setVisible, so the cast holds.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    ((ListItem) list.getModel().getElementAt(index)).navigateTo();
                }
            }
        };

    }

    //Toggle the Preview
    private void showPreviewAnchor(@Nullable PreviewableAnchor sketchAnchor) {
        // The null branch logs a close even when no preview was open, then cancels both the popup
        // and the timer.
        if (sketchAnchor == null) {
            new LoggingRequestBuilder("closed sketch;").send(project);
            if (myPreviewPopup != null) {
                myPreviewPopup.cancel();
                myPreviewPopup = null;
            }
            if (myAlarmTimeTillPreview != null) {
                myAlarmTimeTillPreview.cancelAllRequests();
                myAlarmTimeTillPreview = null;
            }
            return;
        }

        // Highlighting is applied before the panel is fetched so the preview reflects the current
        // ID set.
        sketchAnchor.getPreviewItem().setHighlightedIDs(getHighlighting());
        // The container's current size is cloned so that a size the user resized to is kept before
        // the panel is emptied; its width becomes the preview item's width.
        myPreviewLastDimension = (Dimension) myPreviewContainer.getSize().clone();
        myPreviewContainer.removeAll();
        sketchAnchor.getPreviewItem().setToolWindowMode(false);
        sketchAnchor.getPreviewItem().setWidth(myPreviewLastDimension.width, 0);
        JPanel preview = sketchAnchor.getPreview();
        // Component.getSize returns a new Dimension, so the height adjustments below do not touch
        // the preview. Example: a 480 by 300 preview makes the container 480 by 302, and an open
        // popup is resized to 480 by 316.
        myPreviewLastDimension = preview.getSize();
        myPreviewContainer.add(preview, BorderLayout.CENTER);
        myPreviewLastDimension.height += 2;
        myPreviewContainer.setSize(myPreviewLastDimension);
        myPreviewContainer.revalidate();

        //resize a visible preview popup, otherwise start a new one
        if (myPreviewPopup != null && myPreviewPopup.isVisible()) {
            Dimension popupDim = new Dimension(myPreviewLastDimension);
            popupDim.height += 14;
            myPreviewPopup.setSize(popupDim);
            new LoggingRequestBuilder("preview popup sketch change; " + sketchAnchor.getAnchorId()).send(project);
        } else {
            createNewPreviewPopup(sketchAnchor.getPreviewItem());
        }
    }

    private void createNewPreviewPopup(@NotNull PreviewItem previewItem) {
        // Runs later on the Alarm, so it builds the popup from whatever the shared container holds
        // at that moment.
        final Runnable loadPopup = new Runnable() {
            @Override
            public void run() {
                final JPanel picture = previewItem.getPanel();

                picture.revalidate();
                // The popup does not take focus, so the list keeps receiving hover events. Pinning
                // switches the preview manager to tool-window mode and closes this popup.
                myPreviewPopup = JBPopupFactory.getInstance()
                        .createComponentPopupBuilder(myPreviewContainer, null)
                        .setCancelOnWindowDeactivation(true)
                        .setCancelOnClickOutside(true)
                        .setResizable(true)
                        .setMinSize(new Dimension(100, 100))
                        .setRequestFocus(false)
                        .setCancelOnOtherWindowOpen(true)
                        .setMovable(true)
                        .setLocateWithinScreenBounds(true)
                        .setCouldPin(new Processor<JBPopup>() {
                            @Override
                            public boolean process(final JBPopup jbPopup) {
                                PreviewManager.getInstance(project).setToolwindowMode();
                                myPreviewPopup.cancel();
                                return true;
                            }
                        })
                        .addListener(
                                new JBPopupAdapter() {
                                    @Override
                                    public void onClosed(LightweightWindowEvent event) {
                                        new LoggingRequestBuilder("preview popup closed ")
                                                .send(project);
                                    }
                                })
                        .createPopup();

                // The fired timer is discarded so the next request starts from a new Alarm.
                if (myAlarmTimeTillPreview != null) {
                    myAlarmTimeTillPreview.cancelAllRequests();
                    myAlarmTimeTillPreview = null;
                }

                // The delay may outlast the list popup. If the list has closed, the preview popup
                // is built but cancelled instead of shown.
                if (myListPopup.isVisible() && myListPopup.getContent() != null) {
                    myPreviewPopup.show(RelativePoint.getNorthEastOf(myListPopup.getContent()));
                    new LoggingRequestBuilder("preview popup shown")
                            .send(project);
                } else {
                    myPreviewPopup.cancel();
                    myPreviewPopup = null;
                }
            }
        };

        // Cancelling any earlier request means that sliding across several rows within the delay
        // builds only one popup, for the last row. After the cancel the request count is zero, so
        // the request is added.
        if (myAlarmTimeTillPreview == null) {
            myAlarmTimeTillPreview = new Alarm();
        } else {
            myAlarmTimeTillPreview.cancelAllRequests();
        }
        if (myAlarmTimeTillPreview.getActiveRequestCount() == 0) {
            // Alarm delays are in milliseconds, so the settings value sets how long the pointer
            // must rest before the preview appears.
            myAlarmTimeTillPreview.addRequest(loadPopup, slCurrentProjectSettings.getInstance(project).getPreviewPopupTime());
        }
    }


    @Override
    public void addContent(@NotNull LinkAnchor anchor) {
        content.add(anchor);
        // Previewable anchors get the popup settings and the current highlighting at once,
        // matching what setContent does for a whole list.
        if (anchor instanceof PreviewableAnchor) {
            PreviewItem previewItem = ((PreviewableAnchor) anchor).getPreviewItem();
            previewItem.setEditMode(false);
            updateContentSettings(previewItem);
        }
        // Cancelling the open list lets setVisible(true) build a new one from the updated content
        // at the same location.
        if (isVisible()) {
            setVisible(false);
            setVisible(true);
        }
    }

    @Override
    @NotNull
    public List<LinkAnchor> getContent() {
        // Returns the live list, so callers that change it bypass the settings update and the
        // rebuild.
        return content;
    }

    @Override
    public void setContent(@NotNull List<LinkAnchor> anchors) {
        content.clear();
        content.addAll(anchors);
        updateContentSettings();
        // As in addContent, an open list popup is rebuilt so it shows the new anchors.
        if (isVisible()) {
            setVisible(false);
            setVisible(true);
        }
    }

    /**
     * Every previewable item shown here is put in popup, not tool-window, mode with editing off
     * and the shared ID set.
     */
    private void updateContentSettings(@NotNull PreviewItem previewItem) {
        previewItem.setToolWindowMode(false);
        previewItem.setEditMode(false);
        previewItem.setHighlightedIDs(getHighlighting());
    }

    private void updateContentSettings() {
        for (LinkAnchor linkAnchor : content) {
            if (linkAnchor instanceof PreviewableAnchor) {
                updateContentSettings(((PreviewableAnchor) linkAnchor).getPreviewItem());
            }
        }
    }

    @Override
    public void addHighlighting(@NotNull String id) {
        linkedIDs.add(id);
        // Each new ID pushes the whole set again to every previewable anchor in the content.
        updateContentSettings();
    }

    @NotNull
    @Override
    public Set<String> getHighlighting() {
        return linkedIDs;
    }

    @Override
    public void setHighlighting(@NotNull Set<String> linkedIDs) {
        this.linkedIDs.clear();
        this.linkedIDs.addAll(linkedIDs);
        updateContentSettings();
    }

    @Override
    @NotNull
    public String getTitle() {
        return currentTitle;
    }

    @Override
    public void setTitle(@NotNull String title) {
        // Only stored here; the list popup takes its title from the resource bundle.
        currentTitle = title;
    }

    @Override
    @NotNull
    public RelativePoint getRelativeLocation() {
        return relativeLocation;
    }

    @Override
    public void setRelativeLocation(@NotNull RelativePoint point) {
        relativeLocation = point;

        // An open list is moved while the preview is closed. Because the selected row is
        // unchanged, the preview returns only when the pointer moves to another row.
        if (isVisible()) {
            myListPopup.setLocation(point.getScreenPoint());
            if (myPreviewPopup != null)
                myPreviewPopup.cancel();
        }
    }

    @Override
    public boolean isVisible() {
        return myListPopup != null && myListPopup.isVisible();
    }

    @Override
    public void setVisible(final boolean show) {
        // The preview manager is told to refresh its available views on every show or hide, even
        // when nothing is built.
        PreviewManager.getInstance(project).updateAvailableViews();
        // A list is built only when none exists or the old one is disposed; asking to show an
        // already open list does nothing.
        if (show && (myListPopup == null || myListPopup.isDisposed())) {
            // Two slots are reserved beyond the content for the import row and the link row.
            List<ListItem> listToUse = new ArrayList<>(2 + content.size());

            for (LinkAnchor linkAnchor : content) {
                if (linkAnchor instanceof PreviewableAnchor) {
                    listToUse.add(new PreviewListItem((PreviewableAnchor) linkAnchor));
                } else {
                    listToUse.add(new ListItem(linkAnchor));
                }
            }
            // Both extra rows act on the content anchor, so they appear only when one exists.
            if (getContentAnchor() != null) {
                listToUse.add(new UploadListItem(getContentAnchor()));
                listToUse.add(new LinkListItem(getContentAnchor()));
            }

            // Each row displays its item's toString text.
            JBList list = new JBList(listToUse);

            list.addMouseMotionListener(myMouseMotionListener);
            list.addMouseListener(myMouseListener);
            list.setAutoscrolls(true);
            list.setVisibleRowCount(10);

            ComponentPopupBuilder popupBuilder = JBPopupFactory.getInstance()
                    .createComponentPopupBuilder(list, list);

            popupBuilder = popupBuilder
                    .setCancelOnClickOutside(true)
                    .setCancelOnOtherWindowOpen(true)
                    .setCancelOnWindowDeactivation(true)
                    .setCancelOnClickOutside(true)
                    .setRequestFocus(false)
                    .setCancelOnOtherWindowOpen(true)
                    .setLocateWithinScreenBounds(true)
                    .setTitle(slApplicationState.RESOURCE_BUNDLE.getString("overlay.popup.title.multiple.ids.found"));

            myListPopup = popupBuilder.createPopup();

            myListPopup.show(getRelativeLocation());
        } else if (!show) {
            if (myListPopup != null)
                myListPopup.cancel();
            if (myPreviewPopup != null)
                myPreviewPopup.cancel();
        }
    }

    @Override
    public void unregister() {
        // Listeners are detached and rows removed only when the popup content is the list itself.
        // The container is emptied and the timer dropped in every case.
        if (myListPopup != null) {
            myListPopup.cancel();
            if (myListPopup.getContent() instanceof JBList) {
                JBList list = (JBList) myListPopup.getContent();
                list.clearSelection();
                list.removeMouseListener(myMouseListener);
                list.removeMouseMotionListener(myMouseMotionListener);
                list.removeAll();
            }
        }
        if (myPreviewPopup != null)
            myPreviewPopup.cancel();
        myPreviewContainer.removeAll();
        if (myAlarmTimeTillPreview != null) {
            myAlarmTimeTillPreview.cancelAllRequests();
            myAlarmTimeTillPreview = null;
        }
    }

    /**
     * Wraps one anchor as a list row: toString is the row text and navigateTo runs on click.
     */
    private class ListItem {
        @NotNull
        private final LinkAnchor linkAnchor;

        public ListItem(@NotNull LinkAnchor anchor) {
            this.linkAnchor = anchor;
        }

        @Override
        @NotNull
        public String toString() {
            return linkAnchor.getDescription();
        }

        @SuppressWarnings("WeakerAccess")
        public void navigateTo() {
            linkAnchor.navigateTo();
        }

        /**
         * Returns the anchor ID
         */
        @SuppressWarnings("WeakerAccess")
        @NotNull
        public String getAnchorID() {
            return linkAnchor.getAnchorId();
        }

        @NotNull
        public LinkAnchor getAnchor() {
            return linkAnchor;
        }
    }

    /**
     * Marks the rows whose hover opens a preview; the listeners check for this type.
     */
    private class PreviewListItem extends ListItem {
        public PreviewListItem(@NotNull PreviewableAnchor anchor) {
            super(anchor);
        }

        @NotNull
        public PreviewableAnchor getSketchAnchor() {
            return (PreviewableAnchor) getAnchor();
        }

        @NotNull
        @Override
        public String toString() {
            // Remote sketches with metadata show a time and a title; all other anchors fall back
            // to their description.
            if (getSketchAnchor() instanceof RemoteLinkAnchorS) {
                SketchMetadataTypeS metadata = ((RemoteLinkAnchorS) getSketchAnchor()).getMetadata();
                if (metadata != null) {
                    // The timestamp is cut at its first space; a value without a space is shown
                    // whole, and one that starts with a space shows as empty text.
                    String time = metadata.getTimestamp().contains(" ")? metadata.getTimestamp().split(" ")[0]: metadata.getTimestamp();
                    return time + " " + metadata.getTitle();
                }
            }
            return getSketchAnchor().getDescription();
        }
    }

    /**
     * A row that opens the sketch upload window for the content anchor instead of navigating to
     * it.
     */
    private class UploadListItem extends ListItem {
        public UploadListItem(@NotNull LinkAnchor anchor) {
            super(anchor);
        }

        @Override
        @NotNull
        public String toString() {
            return "Import new sketch";
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void navigateTo() {
            // The list is hidden while the upload window is open. If no sketch comes back,
            // including after a caught exception from the window, the list is shown again.
            setVisible(false);
            RemoteLinkAnchorS remoteLinkAnchorS = null;
            try {
                remoteLinkAnchorS = PreviewManager.getInstance(project).showUploadSketchWindow(null, getAnchor());

                // Only a returned sketch is prepared for preview before the uploaded sketches are
                // shown.
                if (remoteLinkAnchorS != null) {
                    remoteLinkAnchorS.preparePreview();
                }

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            if (remoteLinkAnchorS == null) {
                setVisible(true);
            } else {
                PreviewManager.getInstance(project).showUploadedSketches();
            }
        }
    }

    /**
     * A row that opens the web view for the content anchor's ID.
     */
    private class LinkListItem extends ListItem {
        public LinkListItem(@NotNull LinkAnchor anchor) {
            super(anchor);
        }

        @Override
        @NotNull
        public String toString() {
            return slApplicationState.RESOURCE_BUNDLE.getString("create.new.link");
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void navigateTo() {
            PreviewManager.getInstance(project).showAnchorInWebView(getAnchor().getAnchorId(), false);
        }
    }

}

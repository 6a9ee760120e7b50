/*
 * Coordinates how sketches and linked anchors are shown, either in one of two preview handlers (a
 * tool window or a popup) or in local and remote web views. Only one handler is active at a time,
 * and switching hides the old one and copies its state into the new one. Viewers are kept in a map
 * keyed by identifier, and a choice of web views made in a dialog can be remembered and reused by
 * later show requests. Sketches uploaded through the upload dialog become remote anchors and are
 * listed newest first.
 */
package plg.ui.preview;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.SLConfigForm;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;
import plg.slProjectComp;
import plg.tools.slToolBox;
import plg.ui.sketchupload.SketchUpload;
import plg.websocket.RunCmd;
import plg.websocket.commands.builder.ShowRequestBuilder;
import plg.websocket.commands.getAvailableClientsCMD;
import plg.websocket.commands.parameter.EmptyPayload;
import plg.websocket.slWebsocketManager;

public class PreviewManager {

    private static final Logger LOG = Logger.getInstance(PreviewManager.class);

    @NotNull
    public final PreviewHandler toolwindowPreview, popupPreview;
    @NotNull
    private final Project project;
    /**
     * Pseudo-view placed first in the web view dialog; choosing it opens the anchor in the system
     * browser instead of sending a show request.
     */
    private final AvailableViewImpl openLocalTab = new AvailableViewImpl(slApplicationState.RESOURCE_BUNDLE.getString("new.local.browser.tab"), "webview", "localhost");
    @NotNull
    private Map<String, AvailableViews> availableViewsSet = new ConcurrentHashMap<>();
    @Nullable
    private List<AvailableViews> defaultViews;

    /**
     * Only replaced through setPreviewHandler, which keeps the old handler's state.
     */
    private PreviewHandler previewHandler;
    /**
     * Uploads from this session, newest at index 0.
     */
    private List<LinkAnchor> uploadedSketches = new ArrayList<>();

    public PreviewManager(@NotNull Project project) {

        this.project = project;
        toolwindowPreview = new PreviewHandlerToolwindow(project);
        popupPreview = new PreviewHandlerPopup(project);

        // Popup mode is the default until a tool window listing is requested.
        previewHandler = popupPreview;
    }

    @NotNull
    public static PreviewManager getInstance(@NotNull Project project) {
        return slProjectComp.getInstance(project).getPreviewManager();
    }

    public static void openAnchorInLocalTab(@NotNull String anchorID, @NotNull Project project) {
        StringBuilder sb = new StringBuilder(slProjectComp.getInstance(project).getServerURL().replaceFirst("ws://", "http://"));
        if (sb.charAt(sb.length() - 1) != '/') sb.append('/');
        if (!sb.substring(0, 7).toLowerCase().equals("http://")) sb.insert(0, "http://");
        if (anchorID.toLowerCase().startsWith("c")) sb.append("link/");
        else sb.append("open/");
        sb.append(anchorID);
        slToolBox.OpenBrowserTab(sb.toString(), project);
    }

    @Nullable
    public RemoteLinkAnchorS showUploadSketchWindow(@Nullable JComponent parentComponent, @Nullable LinkAnchor linkSketchTo) throws ExecutionException, InterruptedException {
        if (!slProjectComp.getInstance(project).isConnectedToServer())
            slProjectComp.getInstance(project).setConnectedToServer(true);
        String url = slProjectComp.getInstance(project).getServerURL();
        if (url.trim().isEmpty()) {
            SLConfigForm.showInvalidServerMessage("Server URL not set", project);
            return null;
        }
        SketchUpload sketchUpload = new SketchUpload(project, url, linkSketchTo != null ? linkSketchTo.getAnchorId() : null);
        sketchUpload.revalidate();
        sketchUpload.setSize(500, 400);
        if (parentComponent != null) sketchUpload.setLocationRelativeTo(parentComponent);
        else {
            Window activeWindow = UIUtil.getActiveWindow();
            // Without a parent, the 500x400 dialog is centred on the active window unless that
            // would move it below 250/200; e.g. a 1000x800 window at (100,50) has centre
            // (600,450), so the dialog goes to (350,250).
            Dimension wndSize = activeWindow.getSize();
            Point location = activeWindow.getLocationOnScreen();
            location.x += wndSize.width / 2;
            location.y += wndSize.height / 2;
            location.x -= location.x < 250 ? 0 : 250;
            location.y -= location.y < 200 ? 0 : 200;
            sketchUpload.setLocation(location);
        }
        sketchUpload.run();
        String anchorID = null;
        try {
            anchorID = sketchUpload.get();
        } finally {
            sketchUpload.dispose();
        }
        if (anchorID != null && !anchorID.isEmpty()) {
            LinkAnchor anchor = SketchlinkManager.getInstance(project).addRemote(anchorID, null, project);
            // the server linked the upload to linkSketchTo already; the plugin learns it here
            if (linkSketchTo != null) SketchlinkManager.getInstance(project).addLink(linkSketchTo, anchor, false, false);
            uploadedSketches.add(0, anchor);//insert at top, assure most recent first
            return (RemoteLinkAnchorS) anchor;
        }
        return null;
    }

    public void showUploadedSketches() {

        // Switching first makes the tool window handler receive the listing and hides the popup.
        setToolwindowMode();

        // Pinned content and highlighting are cleared so nothing from an earlier listing carries
        // over.
        getPreviewHandler().setPinnedContent(null);
        getPreviewHandler().setHighlighting(new HashSet<>());
        getPreviewHandler().setTitle("Uploaded sketches in this session");
        getPreviewHandler().setContent(uploadedSketches);
        getPreviewHandler().setVisible(true);
    }

    public void showAllKnownSketches() {
        // Every remote anchor known to the sketch link manager, not only this session's uploads.
        Collection<RemoteLinkAnchorS> sketches = SketchlinkManager.getInstance(project).getAllAnchors(RemoteLinkAnchorS.class);
        setToolwindowMode();
        getPreviewHandler().setPinnedContent(null);
        getPreviewHandler().setHighlighting(new HashSet<>());
        getPreviewHandler().setTitle("Cached sketches");
        getPreviewHandler().setContent(new ArrayList<>(sketches));
        getPreviewHandler().setVisible(true);
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    @Nullable
    public PreviewItem createSVGPreview(@NotNull RemoteLinkAnchorS anchor, @Nullable LinkAnchor linkProvidingAnchor) {
        // Always returns a new PreviewSketch bound to this manager.
        return new PreviewSketch(this, anchor, linkProvidingAnchor);
    }

    public void setToolwindowMode() {
        if (getPreviewHandler() != toolwindowPreview)
            setPreviewHandler(toolwindowPreview);
    }

    public void setPopupPreviewMode() {
        if (getPreviewHandler() != popupPreview)
            setPreviewHandler(popupPreview);
    }

    public void showPreview(@NotNull LinkAnchor source, @NotNull JComponent parentLocation) {
        PreviewHandler handler = getPreviewHandler();
        // The active handler is placed at the north-east corner of parentLocation before it is
        // filled and shown.
        handler.setRelativeLocation(RelativePoint.getNorthEastOf(parentLocation));
        handler.SetContentFromAnchor(source, null);
        handler.setVisible(true);
    }

    @NotNull
    public AvailableViews addViewer(@NotNull AvailableViews viewer) {
        // same identifier => same viewer, keep the already known one
        if (defaultViews != null) defaultViews.clear();
        defaultViews = null;
        AvailableViews knownView = availableViewsSet.get(viewer.getIdentifier());
        if (knownView == null) {
            availableViewsSet.put(viewer.getIdentifier(), viewer);
            knownView = viewer;
        }
        return knownView;
    }

    @NotNull
    public AvailableViews addViewer(@NotNull String displayName, @NotNull String type, @NotNull String identifier, @NotNull String... displayableArtifactID) {
        // Registered like the other overload, so a known identifier returns the existing viewer
        // instead.
        return addViewer(new AvailableViewImpl(displayName, type, identifier));
    }

    /**
     * Only sends a request for available clients over the websocket; this method does not change
     * the viewer map, and instantiation failures are logged, not rethrown.
     */
    public void updateAvailableViews() {

        try {
            RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommandOrInstantiate(getAvailableClientsCMD.class);
            command.sendRequest(new EmptyPayload(), null, null, false);
        } catch (IllegalAccessException | InstantiationException e) {
            LOG.error(e);
        }

    }

    /**
     * Replaces all viewers; within the collection the first viewer per identifier wins, and
     * remembered defaults are dropped when the collection is non-empty.
     */
    public void setAvailableViewsSet(@NotNull Collection<AvailableViews> availableViewsCollection) {
        availableViewsSet.clear();
        for (AvailableViews view : availableViewsCollection)
            addViewer(view);

    }

    @NotNull
    public List<AvailableViews> getViewsFor(@Nullable LinkAnchor anchor) {
        if (anchor == null)
            return new ArrayList<>(availableViewsSet.values());
        List<AvailableViews> result = new ArrayList<>();
        Collection<AvailableViews> allViews = availableViewsSet.values();
        for (AvailableViews view : allViews)
            if (view.canShow(anchor))
                result.add(view);
        return result;
    }

    public void showAnchorInWebView(@NotNull String anchorID, boolean allowMultipleSelections) {
        // The dialog is shown when nothing is remembered, or in single-selection mode when more
        // than one view is remembered. Otherwise the remembered views are reused.
        if (defaultViews == null || defaultViews.size() == 0 || (!allowMultipleSelections && defaultViews.size() > 1)) {

            // Only viewers flagged as webviews are offered in the dialog.
            List<AvailableViews> views = new ArrayList<>();
            //loop through the known web views

            for (AvailableViews view : availableViewsSet.values())

                if (view.isWebview()) {
                    views.add(view);
                }

            // Viewers sharing an IP address are ordered by display name and others by identifier,
            // giving the dialog a stable listing.
            Collections.sort(views, new Comparator<AvailableViews>() {
                public int compare(@NotNull AvailableViews o1, @NotNull AvailableViews o2) {
                    //same Client: sort by Name
                    if (o1.getIpAddress().equals(o2.getIpAddress()))
                        return o1.getDisplayName().compareTo(o2.getDisplayName());
                        //else sort by identifier
                    else return o1.getIdentifier().compareTo(o2.getIdentifier());
                }
            });

            // Added after sorting so the local tab entry is always first.
            views.add(0, openLocalTab);

            List<AvailableViews> results = new ArrayList<>();
            // The dialog fills results; when remember is true that same list becomes defaultViews,
            // so a later addViewer empties it.
            boolean remember = ViewsDialog.showDialog(views, results, allowMultipleSelections);
            if (remember)
                defaultViews = results;
            // The selection is shown whether or not it was remembered; an empty selection does
            // nothing.
            showAnchorInDefaultViews(results, anchorID);

        } else {
            showAnchorInDefaultViews(defaultViews, anchorID);
        }
    }

    private void showAnchorInDefaultViews(@NotNull Collection<AvailableViews> views, @NotNull String anchorID) {
        // Set only for real viewers, so a show request is sent just when it names at least one
        // view.
        boolean isValidSelection = false;
        ShowRequestBuilder showRequestBuilder = new ShowRequestBuilder(anchorID);
        for (AvailableViews view : views) {
            // The local tab entry is handled directly and never added to the show request.
            if (view.equals(openLocalTab)) {
                openAnchorInLocalTab(anchorID, getProject());
            } else {
                isValidSelection = true;
                showRequestBuilder.addView(view);
            }
        }
        if (isValidSelection) {
            showRequestBuilder.send(getProject(), null);
        }
    }

    public void clearAvailablePreviews() {
        // Unlike addViewer, remembered default views are kept.
        availableViewsSet.clear();
    }

    @NotNull
    public PreviewHandler getPreviewHandler() {
        return previewHandler;
    }

    public void setPreviewHandler(@NotNull PreviewHandler previewHandler) {
        // Returning early avoids hiding the active handler and copying its state onto itself.
        if (this.previewHandler == previewHandler)
            return;
        // The old handler is hidden before its state is copied, then the new handler takes over;
        // the new handler's visibility is not set here.
        this.previewHandler.setVisible(false);
        previewHandler.copyFrom(this.previewHandler);
        this.previewHandler = previewHandler;
    }
}

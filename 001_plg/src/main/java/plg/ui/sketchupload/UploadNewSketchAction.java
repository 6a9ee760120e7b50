/*
 * Imports a sketch from a file, and links it when an overlay element is supplied with the event.
 * update names the action by whether such an element is present, and enables it only when the
 * project's websocket is connected and, for an element, messages are sent directly.
 * actionPerformed hands the overlay component and any local anchor to the preview manager's upload
 * window, prepares the returned remote anchor's preview, then shows the uploaded sketches.
 */
package plg.ui.sketchupload;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

import plg.overlay.OverlayComponent;
import plg.overlay.OverlayElement;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.ui.overlay.SketchlinkOverlayElementImpl;
import plg.ui.preview.PreviewManager;
import plg.websocket.slWebsocketManager;

/**
 * Action to upload a sketch from the file system
 */
public class UploadNewSketchAction extends AnAction {

    /**
     * {@inheritDoc}
     * @see slWebsocketManager#isConnected()
     * @see slWebsocketManager#getSendQueue()
     */
    @Override
    public void update(AnActionEvent e) {
        OverlayElement element = e.getData(OverlayElement.OVERLAY_ELEMENT_DATA_KEY);
        Project project = e.getProject();
        //enable the action only if there is a possibility to send and receive messages (either a valid incoming connection, or an outgoing connection)
        boolean enabled = true;
        if (element != null) {
            e.getPresentation().setText("Import and Link Sketch from File");
            //anchor mode
            if ((project != null)
                && !slWebsocketManager.getInstance(project).getSendQueue().isSendDirect()) {
                enabled = false; //No outgoing connections available, so no valid links can be created --> disable
            }
        } else {
            e.getPresentation().setText("Import Sketch from File");
        }
        // The text is already set by this point, but without a project the enabled and visible
        // flags are left untouched.
        if (project == null) {
            return;
        }
        boolean connect = slWebsocketManager.getInstance(project).isConnected();
        // Both conditions must hold: an element present with no direct sending stays disabled even
        // while connected.
        enabled = enabled && connect ;
        e.getPresentation().setEnabled(enabled);
        e.getPresentation().setVisible(true);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        Project project = anActionEvent.getProject();
        if (project == null) {
            return;
        }
        OverlayElement unfinishedElement = anActionEvent.getData(OverlayElement.OVERLAY_ELEMENT_DATA_KEY);
        LocalLinkAnchor unfinishedAnchor = null;
        // Other overlay element types leave the anchor null, so the sketch is uploaded without a
        // local anchor to link to.
        if (unfinishedElement instanceof SketchlinkOverlayElementImpl){
            unfinishedAnchor = ((SketchlinkOverlayElementImpl) unfinishedElement).getLocalAnchor();
        }
        PreviewManager pm = PreviewManager.getInstance(project);
        try {
            RemoteLinkAnchorS uploadedAnchor = pm.showUploadSketchWindow(anActionEvent.getData(OverlayComponent.DATA_KEY), unfinishedAnchor);
             if (uploadedAnchor == null) { //user canceled
                 return;
             }
            uploadedAnchor.preparePreview();
        } catch (ExecutionException | InterruptedException e) {
            // Returning here skips showing the uploaded sketches when the upload window fails or
            // is interrupted.
            e.printStackTrace();
            return;
        }
        pm.showUploadedSketches();
    }

}

package plg.ui.sketchupload;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import plg.slProjectComp;
import plg.tools.SketchlinkServerRESTUtil;
import plg.tools.slGuiTools;
import plg.ui.preview.svgwrapper.SVGDiagram2XML;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.slWebsocketManager;

/**
 * Action to upload the currently opened SVG sketch to the server. This overwrites the current stored SVG sketch on the server with the current modified
 * sketch with the given id
 */
public class UploadCurrentSVGAction extends AnAction {
    /**
     * Updates the icon of this action (enabled/disabled) according to the current states.
     * @see slWebsocketManager#isConnected()
     */
    @Override public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();

        // Without a project there is no websocket manager to ask, so the enabled state is left as
        // it was.
        if (project == null) {
            return;
        }
        //enable if connected, else disable
        boolean enabled = slWebsocketManager.getInstance(project).isConnected();
        e.getPresentation().setEnabled(enabled);
    }

    /**
     * Upload and thus overwrite the currently selected SVG sketch
     * @param e {@link com.intellij.openapi.actionSystem.AnActionEvent} of this action
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        SVGPanelExt panel = e.getData(SVGPanelExt.DATA_KEY);
        Project project = e.getProject();

        if ((panel != null) && (project != null)) {
            String svg = SVGDiagram2XML.export(panel.getDiagramEx());
            // A null export means there is nothing to upload, so the server is never contacted.
            if (svg == null) {
                return;
            }

            String serverURL = slProjectComp.getInstance(project).getServerURL();

            try {
                // The sketch id comes from the same diagram that was just exported, so the upload
                // overwrites that sketch. A failed or rejected upload is shown to the user.
                String[] response = SketchlinkServerRESTUtil.updateSVG(serverURL, panel.getDiagramEx().getSketchID(), svg, null);
                if (!"200".equals(response[2])) {
                    slGuiTools.ShowNotificationAtBottom("Could not update the sketch on the server: " + response[1], project, MessageType.ERROR);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                slGuiTools.ShowNotificationAtBottom("Could not update the sketch on the server: " + e1.getMessage(), project, MessageType.ERROR);
            }
        }
    }
}

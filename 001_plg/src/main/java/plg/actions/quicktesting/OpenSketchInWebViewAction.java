/*
 * Opens the link anchor that belongs to the sketch shown in an SVG preview panel, and enables the
 * action only while the project's websocket manager reports a connection.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.slWebsocketManager;

public class OpenSketchInWebViewAction extends AnAction {

    @Override
    public void update(AnActionEvent e) {
        // Force-enable/disable menu options, based upon the socket connection
        Project project = e.getProject();
        SVGPanelExt panelExt = e.getData(SVGPanelExt.DATA_KEY);
        // Without a project or a panel in the context, the enabled state is left as the platform
        // set it.
        if (project == null || panelExt == null) {
            return;
        }
        boolean visible = slWebsocketManager.getInstance(project).isConnected();
        e.getPresentation().setEnabled(visible);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        SVGPanelExt panelExt = e.getData(SVGPanelExt.DATA_KEY);
        if (project == null || panelExt == null ) {
            return;
        }
        // The panel's sketch ID is the key for the manager's anchor lookup; an ID with no known
        // anchor ends the action silently.
        String id = panelExt.getDiagramEx().getSketchID();
        LinkAnchor anchor = SketchlinkManager.getInstance(project).getKnownAnchor(id);
        if (anchor == null )
            return;
        anchor.navigateTo();
    }
}

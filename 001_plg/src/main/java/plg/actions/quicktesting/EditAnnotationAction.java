/*
 * Lets the user edit the annotation under the last point in an SVG preview panel. The shapes at
 * that point are looked up by id among the project's known anchors, and the first one that is a
 * sketch or marker remote anchor sets the action text in update and picks the dialog opened in
 * actionPerformed. Both methods scan the list the same way, so the label shown matches the anchor
 * that gets edited. Only update makes enabling depend on the websocket connection.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.kitfox.svg.ShapeElement;

import java.awt.Point;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchlinkManager;
import plg.ui.preview.AnnotationEditDialog;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.slWebsocketManager;

public class EditAnnotationAction extends AnAction {
    @Override
    public void update(@NotNull AnActionEvent e) {
        SVGPanelExt panel = e.getData(SVGPanelExt.DATA_KEY);
        Project project = e.getProject();
        // Without a panel or a project the presentation is left as it was.
        if ((panel == null) || (project == null)) {
            return;
        }

        // check if some of the selections is a marker or a sketch annotation else disable action
        Point point = panel.getLastPoint();
        List<ShapeElement> list = panel.getShapeElementsAt(point);
        SketchlinkManager manager = SketchlinkManager.getInstance(project);
        // enable only if connected to the server
        e.getPresentation().setEnabled(slWebsocketManager.getInstance(project).isConnected());
        // check all annotations at point and set the action text if one element fulfills the requirements
        for (ShapeElement s : list) {
            String baseid = s.getId();
            // A shape without an id cannot be matched to an anchor, so it is skipped.
            if (baseid == null) {
                continue;
            }
            LinkAnchor anchor = manager.getKnownAnchor(baseid);
            // The first match sets the text and returns, keeping the enabled state set from the
            // connection. For example, a sketch anchor listed before a marker anchor gives "Edit
            // Sketch Annotation".
            if (anchor instanceof RemoteLinkAnchorS) {
                e.getPresentation().setText("Edit Sketch Annotation");
                return;
            }
            if (anchor instanceof RemoteLinkAnchorM) {
                e.getPresentation().setText("Edit Marker Annotation");
                return;
            }
        }
        // Reached only when no shape maps to a sketch or marker anchor, so the action stays
        // visible but disabled even while connected.
        e.getPresentation().setEnabled(false);
        e.getPresentation().setVisible(true);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {

        SVGPanelExt panel = e.getData(SVGPanelExt.DATA_KEY);
        Project project = e.getProject();
        if ((panel == null) || (project == null)) {
            return;
        }

        Point point = panel.getLastPoint();
        List<ShapeElement> list = panel.getShapeElementsAt(point);
        // get the sketchlink manager
        SketchlinkManager manager = SketchlinkManager.getInstance(project);

        // This is the same scan as in update, and only the first matching anchor gets a dialog.
        for (ShapeElement s : list) {
            String baseid = s.getId();
            if (baseid == null) {
                continue;
            }
            LinkAnchor anchor = manager.getKnownAnchor(baseid);
            if (anchor instanceof RemoteLinkAnchorS) {
                AnnotationEditDialog.createAndShow((RemoteLinkAnchorS) anchor);
                return;
            }
            if (anchor instanceof RemoteLinkAnchorM) {
                AnnotationEditDialog.createAndShow((RemoteLinkAnchorM) anchor);
                return;
            }
        }
        return;
    }
}

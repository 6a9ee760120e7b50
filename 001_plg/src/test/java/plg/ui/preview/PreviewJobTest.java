/*
 * Drives the plugin's sketch previews end to end. Setup opens a project whose one method carries a
 * sketchlink tag for CODE, and starts a SketchServer seeded with two sketches: SKETCH, holding one
 * rectangle marker with annotation metadata, and LINKED_SKETCH, linked to CODE. It also shows the
 * host tool window area in a real JFrame. Tests act through named actions, synthetic mouse events
 * and lookups of components in other windows, then poll with waitFor until the server store or the
 * Swing tree shows the result. setUp must run before connect, showAllSketches and showAnchorPopup,
 * because those read the project, frame and server it fills.
 */
package plg.ui.preview;

import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.standin.ui.HostDataManager;
import com.intellij.standin.ui.HostToolWindowManager;
import com.kitfox.svg.ShapeElement;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.TestHost;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchlinkManager;
import plg.slCurrentProjectSettings;
import plg.slProjectComp;
import plg.tools.SVGTools;
import plg.ui.SketchlinkColors;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.slWebsocketManager;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static plg.TestHost.button;
import static plg.TestHost.find;
import static plg.TestHost.mouse;
import static plg.TestHost.onEdt;
import static plg.TestHost.runAction;
import static plg.TestHost.waitFor;

/**
 * Sketch previews against the replacement server: the tool window filled from the server, the
 * popup list of an anchor, drawing markers in edit mode and editing annotations.
 */
public class PreviewJobTest {
    /**
     * The ids are random once per class load and shared by all tests here. They keep the prefixes
     * c-, s- and m-, and the new-marker search below depends on these: it takes ids starting with
     * m- other than MARKER.
     */
    private static final String CODE = "c-" + UUID.randomUUID();
    private static final String SKETCH = "s-" + UUID.randomUUID();
    private static final String LINKED_SKETCH = "s-" + UUID.randomUUID();
    private static final String MARKER = "m-" + UUID.randomUUID();

    private SketchServer server;
    private Project project;
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        // The doc comment's sketchlink tag names CODE and gives the project its local code anchor;
        // showAnchorPopup finds the anchor again through the only method of this file.
        project = TestHost.openProject("package p;\n\npublic class A {\n"
                + "    /**\n     * @sketchlink " + CODE + " 0123abcd\n     */\n    void code() {}\n}\n");
        server = TestHost.startServer(project);
        // The marker spans x 100 to 180 and y 50 to 110, so its centre is (140, 80); tests aim at
        // width*140/300 and height*80/200 of the panel, that centre scaled from a 300 by 200
        // sketch.
        TestHost.putSketch(server, SKETCH, "Shop flow", "<rect id=\"" + MARKER + "\" x=\"100\" y=\"50\" width=\"80\" height=\"60\" fill-opacity=\"0\" stroke=\"#000000\"/>");
        TestHost.putSketch(server, LINKED_SKETCH, "Shelf", "");
        // The link is stored with false as its third argument. Because of this link, the unlinked
        // view must leave LINKED_SKETCH out, and the anchor popup lists it.
        server.getStore().putLink(CODE, LINKED_SKETCH, false);
        // The annotation is what hovering the marker shows as the panel's annotation; parentID
        // ties the marker to SKETCH.
        JsonObject marker = new JsonObject();
        marker.addProperty("annotation", "Checkout");
        marker.addProperty("parentID", SKETCH);
        server.getStore().putMetaData(MARKER, marker);

        // Sets the preview popup time to 50, so popups opened by hovering appear while waitFor
        // polls.
        slCurrentProjectSettings.getInstance(project).setPreviewPopupTime(50);
        onEdt(() -> {
            frame = new JFrame();
            // The project is stored on the frame's root pane, and actions started from this
            // frame's components are given those components.
            frame.getRootPane().putClientProperty(HostDataManager.PROJECT_PROPERTY, project);
            frame.add(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea());
            frame.setSize(500, 700);
            frame.setVisible(true);
        });
    }

    @After
    public void tearDown() throws Exception {
        // Hides whatever preview handler the test left open, on the EDT, before the project is
        // closed and the server stopped.
        onEdt(() -> PreviewManager.getInstance(project).getPreviewHandler().setVisible(false));
        TestHost.closeProject(project);
        server.stop();
    }

    /**
     * Switches the project's connection setting on and blocks until the websocket manager reports
     * a connection. Each test reaches this, either directly or through showAllSketches or
     * showAnchorPopup.
     */
    private void connect() throws Exception {
        slProjectComp.getInstance(project).setConnectedToServer(true);
        waitFor("the connection", () -> slWebsocketManager.getInstance(project).isConnected());
    }

    /**
     * Shows all sketches of the server in the tool window and returns the panel of SKETCH, once
     * its metadata has arrived and the window has laid it out.
     */
    @NotNull
    private SVGPanelExt showAllSketches() throws Exception {
        connect();
        runAction("Sketchlink.ShowAllSketches", frame.getContentPane());
        // The title in the annotation shows that the metadata has arrived, and isValid shows that
        // layout is done, so coordinates taken from the panel's width and height are final.
        waitFor("the sketch laid out with its metadata", () -> previewOf(SKETCH).getSVGPreviewContainer().getAnnotation().contains("Shop flow")
                && previewOf(SKETCH).isValid());
        // Reads the panel again on the EDT instead of keeping one from the polling lambda.
        return onEdt(() -> previewOf(SKETCH));
    }

    @Nullable
    private SVGPanelExt previewOf(@NotNull String sketchID) {
        return TestHost.previewOf(frame, sketchID);
    }

    /**
     * The component of the type that passes the test in a showing window other than the test's
     * frame: a popup or a dialog.
     */
    @Nullable
    private <T extends Component> T popup(@NotNull Class<T> type, @NotNull Predicate<T> test) {
        // Excluding the test's own frame keeps tool-window components from matching, so only
        // components in popups or dialogs count.
        return TestHost.showing(type, component -> SwingUtilities.getWindowAncestor(component) != frame && test.test(component));
    }

    @Test
    public void unlinkedSketchesOfTheServerBecomePreviewsInTheToolWindow() throws Exception {
        connect();
        runAction("Sketchlink.ShowUnlinkedSketches", frame.getContentPane());

        // The expected annotation is the date, the quoted title and the authors the server holds
        // for SKETCH, one per line.
        waitFor("the sketch's metadata", () -> previewOf(SKETCH).getSVGPreviewContainer().getAnnotation()
                .equals("Date: 2024-05-01 10:00:00\nTitle: \"Shop flow\"\nAuthors: Ann"));
        // LINKED_SKETCH is linked to CODE, so the unlinked view must give it no preview.
        assertNull(onEdt(() -> previewOf(LINKED_SKETCH)));
        // The header label of the tool window ends with the name of the view shown.
        assertTrue(onEdt(() -> find(frame, JLabel.class, label -> label.getText().endsWith("Currently unlinked sketches")) != null));
    }

    /**
     * Switches the tool window to edit mode with its toolbar and drags on the panel, in panel
     * pixels.
     */
    private void dragInEditMode(@NotNull SVGPanelExt panel, int fromX, int fromY, int toX, int toY) {
        // Finds the edit-mode toggle by the component name it has while edit mode is off, and
        // clicks it at (1, 1); the helper therefore expects edit mode to start off.
        mouse(find(frame, JLabel.class, label -> "Edit Markers: off".equals(label.getName())), MouseEvent.MOUSE_CLICKED, 1, 1, MouseEvent.BUTTON1);
        // Press, one drag and release form the gesture. The drag passes NOBUTTON, while press and
        // release pass BUTTON1.
        mouse(panel, MouseEvent.MOUSE_PRESSED, fromX, fromY, MouseEvent.BUTTON1);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, toX, toY, MouseEvent.NOBUTTON);
        mouse(panel, MouseEvent.MOUSE_RELEASED, toX, toY, MouseEvent.BUTTON1);
    }

    @Test
    public void aMarkerDrawnInEditModeIsOnTheServerWithItsSketch() throws Exception {
        SVGPanelExt panel = showAllSketches();
        // on empty space, left of the marker
        onEdt(() -> dragInEditMode(panel, 10, 10, 60, 60));

        // A one-element array lets the polling lambda hand out the id it found, since a captured
        // local must be effectively final.
        String[] newMarker = new String[1];
        waitFor("the new marker's metadata", () -> {
            // Takes the first id in the diagram that starts with m-, is not MARKER and has
            // metadata on the server. The result is true only if that marker's parentID is SKETCH.
            for (String id : panel.getDiagramEx().getContainedIDs()) {
                JsonObject metaData = server.getStore().getMetaData(id);
                if (id.startsWith("m-") && !id.equals(MARKER) && metaData != null) {
                    newMarker[0] = id;
                    return SKETCH.equals(metaData.get("parentID").getAsString());
                }
            }
            return false;
        });
        // Checks that the sketch's SVG on the server now contains the new id as well, not only its
        // metadata.
        waitFor("the new marker in the sketch", () -> server.getStore().getSvg(SKETCH).contains(newMarker[0]));
    }

    @Test
    public void aMovedMarkerReachesTheServerWithUploadCurrentSketch() throws Exception {
        SVGPanelExt panel = showAllSketches();
        onEdt(() -> {
            // Aims at MARKER's centre (140, 80) in sketch units; for a panel 450 pixels wide, x =
            // 450*140/300 = 210.
            int x = panel.getWidth() * 140 / 300;
            int y = panel.getHeight() * 80 / 200;
            // Moves the marker by 50 and 20 panel pixels, so its stored x of 100 must change.
            dragInEditMode(panel, x, y, x + 50, y + 20);
        });

        // The store is read right after this, with no waitFor, so the test depends on the action
        // finishing its upload before it returns.
        runAction("Sketchlink.UploadCurrentSVG", panel);

        // Matches the whole rect tag by its id, whatever order its other attributes come in.
        Matcher marker = Pattern.compile("<rect[^>]* id=\"" + MARKER + "\"[^>]*>").matcher(server.getStore().getSvg(SKETCH));
        assertTrue(marker.find());
        // The moved tag must no longer carry x="100"; if it does, the failure message shows the
        // tag.
        assertFalse(marker.group(), marker.group().contains(" x=\"100\""));
    }

    @Test
    public void anEditedMarkerAnnotationReachesTheServer() throws Exception {
        SVGPanelExt panel = showAllSketches();
        // Waits for the marker's anchor to hold its metadata, because hovering shows the
        // annotation from that metadata.
        waitFor("the marker's metadata", () -> ((RemoteLinkAnchorM) SketchlinkManager.getInstance(project).getKnownAnchor(MARKER)).getMetadata() != null);
        // Hovers MARKER's centre, scaled as in the move test.
        onEdt(() -> mouse(panel, MouseEvent.MOUSE_MOVED, panel.getWidth() * 140 / 300, panel.getHeight() * 80 / 200, MouseEvent.NOBUTTON));
        waitFor("the marker's annotation", () -> panel.getSVGPreviewContainer().getAnnotation().equals("Checkout"));

        // The action opens a dialog, which the next wait finds as a showing JTextArea outside the
        // frame.
        TestHost.startAction("Sketchlink.EditAnnotation", panel);
        JTextArea annotation = waitFor("the annotation dialog", () -> popup(JTextArea.class, any -> true));
        onEdt(() -> {
            annotation.setText("Checkout and pay");
            // OK is looked up in the dialog window that holds the text area.
            button(SwingUtilities.getWindowAncestor(annotation), "OK").doClick();
        });

        waitFor("the annotation on the server", () -> "Checkout and pay".equals(server.getStore().getMetaData(MARKER).get("annotation").getAsString()));
    }

    @Test
    public void markersOfASketchKnownBeforeConnectingAreKnownOnceItIsLoaded() throws Exception {
        // disconnected, the preview holds the bundled picture
        RemoteLinkAnchorS sketch = (RemoteLinkAnchorS) SketchlinkManager.getInstance(project).addRemote(SKETCH, null, project);
        // While disconnected, the preview item is built before the sketch has come from the
        // server.
        sketch.getPreviewItem();
        connect();

        // Preparing the preview after connecting loads the sketch. That must register MARKER as a
        // marker anchor whose parent is this sketch anchor.
        sketch.preparePreview();

        LinkAnchor marker = SketchlinkManager.getInstance(project).getKnownAnchor(MARKER);
        assertTrue(marker instanceof RemoteLinkAnchorM);
        assertEquals(sketch, ((RemoteLinkAnchorM) marker).getParentAnchor());
    }

    @Test
    public void aSketchWhoseLoadFailedIsLoadedWhenItsPreviewIsPreparedAgain() throws Exception {
        String lateSketch = "s-" + UUID.randomUUID();
        String lateMarker = "m-" + UUID.randomUUID();
        RemoteLinkAnchorS sketch = (RemoteLinkAnchorS) SketchlinkManager.getInstance(project).addRemote(lateSketch, null, project);
        sketch.getPreviewItem();
        connect();
        // not on the server yet
        sketch.preparePreview();

        // Only now does the sketch exist on the server; the second preparePreview must load it
        // again instead of keeping the failed result.
        TestHost.putSketch(server, lateSketch, "Late", "<rect id=\"" + lateMarker + "\" x=\"10\" y=\"10\" width=\"50\" height=\"50\"/>");
        sketch.preparePreview();

        assertTrue(SketchlinkManager.getInstance(project).getKnownAnchor(lateMarker) instanceof RemoteLinkAnchorM);
    }

    @Test
    public void aSketchSizedByItsAttributesWithACircleMarkerIsShownInProportionAndTheCircleHighlighted() throws Exception {
        String plainSketch = "s-" + UUID.randomUUID();
        String circle = "m-" + UUID.randomUUID();
        // Unlike the sketches made by putSketch, this SVG is sized only by its width and height
        // attributes, has no viewBox, and holds its circle inside a group.
        server.getStore().putSvg(plainSketch, "<svg xmlns=\"http://www.w3.org/2000/svg\" id=\"" + plainSketch + "\" width=\"300\" height=\"200\">"
                + "<g><circle id=\"" + circle + "\" cx=\"150\" cy=\"100\" r=\"40\" fill-opacity=\"0\" stroke=\"#000000\"/></g></svg>");
        showAllSketches();
        // previewOf can be null until the sketch shows, and the lambda yields null until the panel
        // is valid.
        SVGPanelExt panel = waitFor("the sketch laid out", () -> previewOf(plainSketch).isValid() ? previewOf(plainSketch) : null);
        // The height follows the 200/300 ratio of the width plus one pixel: a panel 450 wide must
        // be round(300.0) + 1 = 301 high.
        assertEquals(Math.round(panel.getWidth() * 200f / 300) + 1, (int) onEdt(() -> panel.getHeight()));

        // The panel's centre maps to the circle's centre (150, 100) in the 300 by 200 sketch.
        onEdt(() -> mouse(panel, MouseEvent.MOUSE_MOVED, panel.getWidth() / 2, panel.getHeight() / 2, MouseEvent.NOBUTTON));
        ShapeElement marker = panel.getDiagramEx().getShapeElement(circle);
        // Highlighting sets the circle's stroke to the HTML form of the project's
        // highlighted-stroke colour and its stroke width to 3.
        waitFor("the circle highlighted", () -> SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_HIGHLIGHTED_STROKE, project).first
                .equals(SVGTools.getDataOf(marker, SVGTools.SVGDrawing.STROKE)));
        assertEquals("3", SVGTools.getDataOf(marker, SVGTools.SVGDrawing.STROKE_WIDTH));
    }

    @Test
    public void hoveringARowOfTheAnchorPopupPreviewsItsSketchAndThePinMovesItToTheToolWindow() throws Exception {
        JList<?> list = showAnchorPopup();
        // Row 0 is the linked sketch, shown as its date and title.
        assertEquals("2024-05-01 Shelf", onEdt(() -> TestHost.rows(list).get(0)));

        onEdt(() -> {
            Rectangle row = list.getCellBounds(0, 0);
            // Hovering inside the first row opens that sketch's preview in a popup that holds a
            // Pin button.
            mouse(list, MouseEvent.MOUSE_MOVED, row.x + 5, row.y + 2, MouseEvent.NOBUTTON);
        });
        AbstractButton pin = waitFor("the pin of the sketch's preview", () -> popup(AbstractButton.class, button -> "Pin".equals(button.getText())));
        onEdt(() -> pin.doClick());

        // Pinning moves the sketch into the tool window: it gets a panel in the frame, and the
        // preview handler becomes the tool-window one.
        waitFor("the sketch in the tool window", () -> previewOf(LINKED_SKETCH) != null);
        assertTrue(PreviewManager.getInstance(project).getPreviewHandler() instanceof PreviewHandlerToolwindow);
    }

    @Test
    public void clickingTheImportRowOfTheAnchorPopupOpensTheUploadAndACancelBringsTheListBack() throws Exception {
        JList<?> list = showAnchorPopup();
        List<String> rows = onEdt(() -> TestHost.rows(list));
        // The import and link rows follow the linked sketch's row.
        assertEquals("Import new sketch", rows.get(1));
        assertEquals("Create new link...", rows.get(2));

        // Uses invokeLater instead of onEdt, because the click opens a dialog that could keep an
        // EDT call from returning; the test thread stays free to find Cancel.
        SwingUtilities.invokeLater(() -> {
            Rectangle row = list.getCellBounds(1, 1);
            mouse(list, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 2, MouseEvent.BUTTON1);
        });
        AbstractButton cancel = waitFor("the upload dialog", () -> popup(AbstractButton.class, button -> "Cancel".equals(button.getText())));
        onEdt(() -> cancel.doClick());

        // After Cancel, the preview handler is visible again, which means the anchor's list is
        // back.
        waitFor("the list again", () -> PreviewManager.getInstance(project).getPreviewHandler().isVisible());
    }

    /**
     * Connects, waits until the code anchor knows its linked sketch, and opens the popup list of
     * the anchor as a left click on its overlay icon does.
     */
    @NotNull
    private JList<?> showAnchorPopup() throws Exception {
        // Resolves the anchor under a read action, because it walks the PSI: the only method, its
        // doc comment and its sketchlink tag.
        LocalLinkAnchor anchor = ApplicationManager.getApplication().runReadAction((Computable<LocalLinkAnchor>) () ->
                SketchlinkManager.getAnchorOf(PsiTreeUtil.findChildOfType(TestHost.getJavaFile(project), PsiMethod.class)
                        .getDocComment().findTagByName("sketchlink")));
        connect();
        // Both the link list and the linked sketch's metadata must be present, or the popup would
        // lack the row that the tests read.
        waitFor("the linked sketch's metadata", () -> !SketchlinkManager.getInstance(project).getLinksNotDeprecated(anchor).isEmpty()
                && ((RemoteLinkAnchorS) SketchlinkManager.getInstance(project).getKnownAnchor(LINKED_SKETCH)).getMetadata() != null);
        // Opens the anchor's popup list against the frame's content pane.
        onEdt(() -> PreviewManager.getInstance(project).showPreview(anchor, (JComponent) frame.getContentPane()));
        return waitFor("the popup list", () -> popup(JList.class, any -> true));
    }
}

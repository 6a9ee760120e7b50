package plg.ui.preview;

import com.google.gson.JsonObject;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.standin.CoreHost;
import com.intellij.standin.ui.HostDataManager;
import com.intellij.standin.ui.HostToolWindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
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
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.slWebsocketManager;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sketch previews against the replacement server: the tool window filled from the server, the
 * popup list of an anchor, drawing markers in edit mode and editing annotations.
 */
public class PreviewJobTest {
    private static final String CODE = "c-" + UUID.randomUUID();
    private static final String SKETCH = "s-" + UUID.randomUUID();
    private static final String LINKED_SKETCH = "s-" + UUID.randomUUID();
    private static final String MARKER = "m-" + UUID.randomUUID();

    private SketchServer server;
    private Project project;
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        server = new SketchServer("localhost", 0);
        int port = server.start();
        putSketch(SKETCH, "Shop flow", "<rect id=\"" + MARKER + "\" x=\"100\" y=\"50\" width=\"80\" height=\"60\" fill-opacity=\"0\" stroke=\"#000000\"/>");
        putSketch(LINKED_SKETCH, "Shelf", "");
        server.getStore().putLink(CODE, LINKED_SKETCH, false);
        JsonObject marker = new JsonObject();
        marker.addProperty("annotation", "Checkout");
        marker.addProperty("parentID", SKETCH);
        server.getStore().putMetaData(MARKER, marker);

        project = TestHost.openProject("package p;\n\npublic class A {\n"
                + "    /**\n     * @sketchlink " + CODE + " 0123abcd\n     */\n    void code() {}\n}\n");
        slCurrentProjectSettings.getInstance(project).setServerURL("localhost:" + port + "/");
        slCurrentProjectSettings.getInstance(project).setPreviewPopupTime(50);
        onEdt(() -> {
            frame = new JFrame();
            frame.getRootPane().putClientProperty(HostDataManager.PROJECT_PROPERTY, project);
            frame.add(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea());
            frame.setSize(500, 700);
            frame.setVisible(true);
            return null;
        });
    }

    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            PreviewManager.getInstance(project).getPreviewHandler().setVisible(false);
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
        CoreHost.getInstance().closeProject(project);
        server.stop();
    }

    /**
     * A 300x200 sketch with the given markers in its marker group.
     */
    private void putSketch(@NotNull String id, @NotNull String title, @NotNull String markers) {
        server.getStore().putSvg(id, "<svg xmlns=\"http://www.w3.org/2000/svg\" id=\"" + id + "\" width=\"300\" height=\"200\""
                + " viewBox=\"0 0 300 200\"><rect x=\"0\" y=\"0\" width=\"300\" height=\"200\" fill=\"#ddeeff\"/>"
                + "<g>" + markers + "</g></svg>");
        JsonObject metaData = new JsonObject();
        metaData.addProperty("title", title);
        metaData.addProperty("authors", "Ann");
        metaData.addProperty("annotation", "About " + title);
        metaData.addProperty("timestamp", "2024-05-01 10:00:00");
        server.getStore().putMetaData(id, metaData);
    }

    private void connect() throws Exception {
        slProjectComp.getInstance(project).setConnectedToServer(true);
        waitFor(() -> slWebsocketManager.getInstance(project).isConnected());
    }

    private void runAction(@NotNull String id, @NotNull Component context) throws Exception {
        onEdt(() -> ActionManager.getInstance().tryToExecute(ActionManager.getInstance().getAction(id), null, context, "test", true));
    }

    /**
     * Shows all sketches of the server in the tool window and returns the panel of SKETCH, once
     * its metadata has arrived.
     */
    @NotNull
    private SVGPanelExt showAllSketches() throws Exception {
        connect();
        runAction("Sketchlink.ShowAllSketches", frame.getContentPane());
        waitFor(() -> previewOf(SKETCH) != null && previewOf(SKETCH).getSVGPreviewContainer().getAnnotation().contains("Shop flow"));
        return onEdt(() -> previewOf(SKETCH));
    }

    @Nullable
    private SVGPanelExt previewOf(@NotNull String sketchID) {
        for (SVGPanelExt panel : find(frame, SVGPanelExt.class)) {
            if (panel.isShowing() && sketchID.equals(panel.getDiagramEx().getSketchID())) {
                return panel;
            }
        }
        return null;
    }

    @Test
    public void unlinkedSketchesOfTheServerBecomePreviewsInTheToolWindow() throws Exception {
        connect();
        runAction("Sketchlink.ShowUnlinkedSketches", frame.getContentPane());

        waitFor(() -> previewOf(SKETCH) != null);
        waitFor(() -> previewOf(SKETCH).getSVGPreviewContainer().getAnnotation().equals("Date: 2024-05-01 10:00:00\nTitle: \"Shop flow\"\nAuthors: Ann"));
        assertEquals(null, onEdt(() -> previewOf(LINKED_SKETCH)));
        assertTrue(onEdt(() -> find(frame, JLabel.class).stream().anyMatch(l -> l.getText().endsWith("Currently unlinked sketches"))));
    }

    /**
     * Switches the tool window to edit mode with its toolbar and drags on the panel, in panel
     * pixels.
     */
    private Void dragInEditMode(@NotNull SVGPanelExt panel, int fromX, int fromY, int toX, int toY) {
        JLabel editToggle = find(frame, JLabel.class).stream().filter(l -> "Edit Markers: off".equals(l.getName())).findFirst().get();
        mouse(editToggle, MouseEvent.MOUSE_CLICKED, 1, 1, MouseEvent.BUTTON1);
        mouse(panel, MouseEvent.MOUSE_PRESSED, fromX, fromY, MouseEvent.BUTTON1);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, toX, toY, MouseEvent.NOBUTTON);
        return mouse(panel, MouseEvent.MOUSE_RELEASED, toX, toY, MouseEvent.BUTTON1);
    }

    @Test
    public void aMarkerDrawnInEditModeIsOnTheServerWithItsSketch() throws Exception {
        SVGPanelExt panel = showAllSketches();
        // on empty space, left of the marker
        onEdt(() -> dragInEditMode(panel, 10, 10, 60, 60));

        String[] newMarker = new String[1];
        waitFor(() -> {
            for (String id : panel.getDiagramEx().getContainedIDs()) {
                JsonObject metaData = server.getStore().getMetaData(id);
                if (id.startsWith("m-") && !id.equals(MARKER) && metaData != null) {
                    newMarker[0] = id;
                    return SKETCH.equals(metaData.get("parentID").getAsString());
                }
            }
            return false;
        });
        waitFor(() -> server.getStore().getSvg(SKETCH).contains(newMarker[0]));
    }

    @Test
    public void aMovedMarkerReachesTheServerWithUploadCurrentSketch() throws Exception {
        SVGPanelExt panel = showAllSketches();
        int x = panel.getWidth() * 140 / 300;
        int y = panel.getHeight() * 80 / 200;
        onEdt(() -> dragInEditMode(panel, x, y, x + 50, y + 20));

        runAction("Sketchlink.UploadCurrentSVG", panel);

        Matcher marker = Pattern.compile("<rect[^>]* id=\"" + MARKER + "\"[^>]*>").matcher(server.getStore().getSvg(SKETCH));
        assertTrue(marker.find());
        assertFalse(marker.group(), marker.group().contains(" x=\"100\""));
    }

    @Test
    public void anEditedMarkerAnnotationReachesTheServer() throws Exception {
        SVGPanelExt panel = showAllSketches();
        waitFor(() -> ((RemoteLinkAnchorM) SketchlinkManager.getInstance(project).getKnownAnchor(MARKER)).getMetadata() != null);
        onEdt(() -> mouse(panel, MouseEvent.MOUSE_MOVED, panel.getWidth() * 140 / 300, panel.getHeight() * 80 / 200, MouseEvent.NOBUTTON));
        waitFor(() -> panel.getSVGPreviewContainer().getAnnotation().equals("Checkout"));

        // the modal dialog blocks the event queue from here until it is answered
        SwingUtilities.invokeLater(() -> ActionManager.getInstance().tryToExecute(
                ActionManager.getInstance().getAction("Sketchlink.EditAnnotation"), null, panel, "test", true));
        waitFor(() -> !find(dialog(), JTextArea.class).isEmpty());
        onEdt(() -> {
            find(dialog(), JTextArea.class).get(0).setText("Checkout and pay");
            button(dialog(), "OK").doClick();
            return null;
        });

        waitFor(() -> "Checkout and pay".equals(server.getStore().getMetaData(MARKER).get("annotation").getAsString()));
    }

    @Test
    public void markersOfASketchKnownBeforeConnectingAreKnownOnceItIsLoaded() throws Exception {
        // disconnected, the preview holds the bundled picture
        RemoteLinkAnchorS sketch = (RemoteLinkAnchorS) SketchlinkManager.getInstance(project).addRemote(SKETCH, null, project);
        sketch.getPreviewItem();
        connect();

        sketch.preparePreview();

        LinkAnchor marker = SketchlinkManager.getInstance(project).getKnownAnchor(MARKER);
        assertTrue(marker instanceof RemoteLinkAnchorM);
        assertEquals(sketch, ((RemoteLinkAnchorM) marker).getParentAnchor());
    }

    @Test
    public void hoveringARowOfTheAnchorPopupPreviewsItsSketchAndThePinMovesItToTheToolWindow() throws Exception {
        JList<?> list = showAnchorPopup();
        assertEquals("2024-05-01 Shelf", onEdt(() -> String.valueOf(list.getModel().getElementAt(0))));

        onEdt(() -> hover(list, 0));
        waitFor(() -> button(window(SVGPanelExt.class), "Pin") != null);
        onEdt(() -> {
            button(window(SVGPanelExt.class), "Pin").doClick();
            return null;
        });

        waitFor(() -> previewOf(LINKED_SKETCH) != null);
        assertTrue(PreviewManager.getInstance(project).getPreviewHandler() instanceof PreviewHandlerToolwindow);
    }

    @Test
    public void clickingTheImportRowOfTheAnchorPopupOpensTheUploadAndACancelBringsTheListBack() throws Exception {
        JList<?> list = showAnchorPopup();
        List<String> rows = onEdt(() -> {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                result.add(String.valueOf(list.getModel().getElementAt(i)));
            }
            return result;
        });
        assertEquals("Import new sketch", rows.get(1));
        assertEquals("Create new link...", rows.get(2));

        SwingUtilities.invokeLater(() -> {
            Rectangle row = list.getCellBounds(1, 1);
            mouse(list, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 2, MouseEvent.BUTTON1);
        });
        waitFor(() -> button(dialog(), "Cancel") != null);
        onEdt(() -> {
            button(dialog(), "Cancel").doClick();
            return null;
        });

        waitFor(() -> PreviewManager.getInstance(project).getPreviewHandler().isVisible());
    }

    /**
     * Connects, waits until the code anchor knows its linked sketch, and opens the popup list of
     * the anchor as a left click on its overlay icon does.
     */
    @NotNull
    private JList<?> showAnchorPopup() throws Exception {
        LocalLinkAnchor anchor = ApplicationManager.getApplication().runReadAction((Computable<LocalLinkAnchor>) () ->
                SketchlinkManager.getAnchorOf(PsiTreeUtil.findChildOfType(TestHost.getJavaFile(project), PsiMethod.class)
                        .getDocComment().findTagByName("sketchlink")));
        connect();
        waitFor(() -> !SketchlinkManager.getInstance(project).getLinksNotDeprecated(anchor).isEmpty()
                && ((RemoteLinkAnchorS) SketchlinkManager.getInstance(project).getKnownAnchor(LINKED_SKETCH)).getMetadata() != null);
        onEdt(() -> {
            PreviewManager.getInstance(project).showPreview(anchor, (JComponent) frame.getContentPane());
            return null;
        });
        waitFor(() -> window(JList.class) != null);
        return onEdt(() -> find(window(JList.class), JList.class).get(0));
    }

    private static Void hover(@NotNull JList<?> list, int index) {
        Rectangle row = list.getCellBounds(index, index);
        return mouse(list, MouseEvent.MOUSE_MOVED, row.x + 5, row.y + 2, MouseEvent.NOBUTTON);
    }

    private static Void mouse(@NotNull Component component, int id, int x, int y, int button) {
        int modifiers = button == MouseEvent.BUTTON1 || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
        return null;
    }

    /**
     * The visible window, other than the test's frame, that holds a component of the given type.
     */
    @Nullable
    private Window window(@NotNull Class<? extends Component> type) {
        for (Window window : Window.getWindows()) {
            if (window != frame && window.isVisible() && !find(window, type).isEmpty()) {
                return window;
            }
        }
        return null;
    }

    @Nullable
    private Window dialog() {
        return window(AbstractButton.class);
    }

    @Nullable
    private static AbstractButton button(@Nullable Container container, @NotNull String text) {
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    @NotNull
    private static <T> List<T> find(@Nullable Container container, @NotNull Class<T> type) {
        List<T> result = new ArrayList<>();
        if (container != null) {
            for (Component component : container.getComponents()) {
                if (type.isInstance(component)) {
                    result.add(type.cast(component));
                }
                if (component instanceof Container) {
                    result.addAll(find((Container) component, type));
                }
            }
        }
        return result;
    }

    private static <T> T onEdt(@NotNull Callable<T> callable) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /**
     * Polls the condition on the event dispatch thread until it holds, for at most 10 s.
     */
    private static void waitFor(@NotNull Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(onEdtOrNull(condition))) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(50);
        }
    }

    @Nullable
    private static Boolean onEdtOrNull(@NotNull Callable<Boolean> condition) throws Exception {
        try {
            return onEdt(condition);
        } catch (NullPointerException e) {
            return null;
        }
    }
}

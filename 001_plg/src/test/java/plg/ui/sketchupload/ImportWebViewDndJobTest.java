/*
 * Drives sketch import, web-view opening and drag-and-drop linking end to end against a
 * SketchServer. The open method seeds SKETCH with two marker rectangles whose metadata names
 * SKETCH as their parent. It then places an editor on the project's one-method file next to the
 * tool window area in a JFrame, connects, and runs a folding pass before icon() looks for the code
 * anchor's overlay icon in that editor. Tests act on that icon, on SKETCH's preview panel and on
 * dialogs found among the showing windows, then poll the server store. The fields webView and
 * hostLauncher hold what close must undo when a test sets them.
 */
package plg.ui.sketchupload;

import com.google.gson.JsonObject;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.standin.ui.HostToolWindowManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.picocontainer.MutablePicoContainer;

import plg.TestHost;
import plg.WebSocketTestClient;
import plg.overlay.OverlayComponent;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.slCurrentProjectSettings;
import plg.slProjectComp;
import plg.ui.overlay.SketchAnchorTransferable;
import plg.ui.overlay.SketchlinkOverlayElementImpl;
import plg.ui.preview.PreviewHandlerToolwindow;
import plg.ui.preview.PreviewManager;
import plg.ui.preview.svgwrapper.SVGPanelExt;
import plg.websocket.slWebsocketManager;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static plg.TestHost.button;
import static plg.TestHost.find;
import static plg.TestHost.onEdt;
import static plg.TestHost.showing;
import static plg.TestHost.startAction;
import static plg.TestHost.waitFor;

/**
 * Importing a sketch from a file (linked to a code anchor when started from its icon), opening a
 * sketch in a web view or a local browser tab, and linking by drag and drop, against the
 * replacement server.
 */
public class ImportWebViewDndJobTest {
    private static final String CODE = "c-" + UUID.randomUUID();
    private static final String SKETCH = "s-" + UUID.randomUUID();
    private static final String MARKER1 = "m-" + UUID.randomUUID();
    private static final String MARKER2 = "m-" + UUID.randomUUID();

    private SketchServer server;
    private String serverURL;
    private Project project;
    private Editor editor;
    private JFrame frame;
    /**
     * Set only by the web-view test; close shuts this client so its registration ends with the
     * test.
     */
    @Nullable
    private WebSocketTestClient webView;
    /**
     * The host's launcher, saved before a test registers a recording one; close puts it back.
     */
    @Nullable
    private BrowserLauncher hostLauncher;

    /**
     * A server holding a 300x200 sketch with two markers; the project's code anchor in an editor,
     * next to the tool windows, connected to the server.
     */
    @Before
    public void open() throws Exception {
        project = TestHost.openProject("package p;\n\npublic class A {\n    /**\n     * @sketchlink " + CODE + " 0123abcd\n     */\n    void code() {}\n}\n");
        server = TestHost.startServer(project);
        serverURL = slCurrentProjectSettings.getInstance(project).getServerURL();
        // MARKER1 spans x 20 to 100 and y 20 to 80, MARKER2 x 180 to 260 and y 120 to 180; the
        // drop test aims at (60, 50), MARKER1's centre.
        TestHost.putSketch(server, SKETCH, "Shop flow",
                "<rect id=\"" + MARKER1 + "\" x=\"20\" y=\"20\" width=\"80\" height=\"60\" fill-opacity=\"0\" stroke=\"#000000\"/>"
                + "<rect id=\"" + MARKER2 + "\" x=\"180\" y=\"120\" width=\"80\" height=\"60\" fill-opacity=\"0\" stroke=\"#000000\"/>");
        for (String marker : new String[]{MARKER1, MARKER2}) {
            JsonObject metaData = new JsonObject();
            metaData.addProperty("parentID", SKETCH);
            server.getStore().putMetaData(marker, metaData);
        }
        editor = TestHost.createEditor(project);
        onEdt(() -> {
            frame = new JFrame();
            frame.add(editor.getComponent(), BorderLayout.CENTER);
            frame.add(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea(), BorderLayout.EAST);
            frame.setSize(1100, 700);
            frame.setVisible(true);
        });
        // Each test starts connected.
        slProjectComp.getInstance(project).setConnectedToServer(true);
        waitFor("the connection", () -> slWebsocketManager.getInstance(project).isConnected());
        TestHost.foldingPass(editor);
    }

    @After
    public void close() throws Exception {
        // Restores the launcher only if a test replaced it, unregistering the recording one first
        // so the key is free again.
        if (hostLauncher != null) {
            MutablePicoContainer container = (MutablePicoContainer) ApplicationManager.getApplication().getPicoContainer();
            container.unregisterComponent(BrowserLauncher.class.getName());
            container.registerComponentInstance(BrowserLauncher.class.getName(), hostLauncher);
        }
        if (webView != null) {
            webView.close();
        }
        TestHost.closeProject(project);
        server.stop();
    }

    @Test
    public void importAndLinkFromTheIconUploadsTheImageWithItsDataLinksItAndShowsIt() throws Exception {
        OverlayComponent icon = onEdt(this::icon);
        // Started from the icon, the action offers to link; started from the content pane in the
        // next test, it offers a plain import.
        assertEquals("Import and Link Sketch from File", startAction("Sketchlink.UploadNewSketch", icon));
        SketchUpload dialog = uploadDialog();
        AbstractButton ok = onEdt(() -> button(dialog, "OK"));
        // OK starts disabled and stays disabled with only a file chosen, because a title is
        // required.
        assertFalse(onEdt(ok::isEnabled));
        chooseFile(dialog, "png");
        assertFalse("a title is required", onEdt(ok::isEnabled));
        onEdt(() -> {
            field(dialog, "Title: *").setText("Payment");
            field(dialog, "Author(s): *").setText("Ann");
            // The first JTextArea found holds the description, which reaches the server as the
            // annotation.
            find(dialog, JTextArea.class, any -> true).setText("How the customer pays");
        });
        assertTrue(onEdt(ok::isEnabled));
        onEdt(() -> ok.doClick());

        // Two sketches means SKETCH plus the upload; the new id is the one that is not SKETCH.
        waitFor("the new sketch on the server", () -> server.getStore().getSketches(false).size() == 2);
        String id = server.getStore().getSketches(false).stream().filter(s -> !s.equals(SKETCH)).findFirst().get();
        JsonObject metaData = server.getStore().getMetaData(id);
        assertEquals("Payment", metaData.get("title").getAsString());
        assertEquals("Ann", metaData.get("authors").getAsString());
        assertEquals("How the customer pays", metaData.get("annotation").getAsString());
        // The link from CODE to the new sketch is stored with false, the same value the drop test
        // expects.
        assertEquals(Boolean.FALSE, server.getStore().getLink(CODE, id));
        SketchlinkManager manager = SketchlinkManager.getInstance(project);
        waitFor("the new sketch in the tool window", () -> TestHost.previewOf(frame, id) != null);
        assertTrue(manager.isLinked(manager.getKnownAnchor(CODE), manager.getKnownAnchor(id), false));
    }

    /**
     * While the upload waits for the answer, the event dispatch thread goes on with other work and
     * OK cannot start a second upload; when the answer does not come, the dialog stays open and can
     * be cancelled.
     */
    @Test
    public void anUploadToAServerThatDoesNotAnswerEndsAndLeavesTheDialogOpen() throws Exception {
        // The socket listens but never answers, so the upload gets no reply and has to end without
        // one.
        try (ServerSocket silent = new ServerSocket(0)) {
            slCurrentProjectSettings.getInstance(project).setServerURL("localhost:" + silent.getLocalPort());
            assertEquals("Import Sketch from File", startAction("Sketchlink.UploadNewSketch", frame.getContentPane()));
            SketchUpload dialog = uploadDialog();
            chooseFile(dialog, "jpg");
            onEdt(() -> field(dialog, "Title: *").setText("Payment"));
            // invokeLater keeps the test thread free to look at the EDT while the upload runs.
            SwingUtilities.invokeLater(() -> button(dialog, "OK").doClick());
            // This EDT call can only run if the upload leaves the EDT free. It must see the dialog
            // not done and OK disabled, so a second upload cannot start.
            assertTrue("the event thread runs during the upload", onEdt(() -> !dialog.isDone() && !button(dialog, "OK").isEnabled()));

            waitFor("the upload to end", () -> dialog.isDone() && dialog.isShowing() && button(dialog, "OK").isEnabled());
            onEdt(() -> button(dialog, "Cancel").doClick());
        }
        // After Cancel, the preview handler is not the tool-window one.
        assertFalse(PreviewManager.getInstance(project).getPreviewHandler() instanceof PreviewHandlerToolwindow);
    }

    @Test
    public void aShowRequestReachesTheWebViewChosenForASketch() throws Exception {
        // The test client registers as a web view named Beamer; the data of the answer carries the
        // identifier that show messages address.
        webView = new WebSocketTestClient(serverURL);
        String identifier = webView.register("webview", "Beamer").getAsJsonObject("data").get("identifier").getAsString();
        SVGPanelExt panel = showAllSketches();
        // The views dialog can only list Beamer after the project knows the registered view.
        waitFor("the web view among the views", () -> !PreviewManager.getInstance(project).getViewsFor(null).isEmpty());

        startAction("Sketchlink.OpenSketchInWebView", panel);
        JList<?> views = viewsDialogList();
        onEdt(() -> {
            // Row 0 is the local browser tab, and row 1 is the registered view with its host
            // address.
            assertEquals("New local browser tab", String.valueOf(views.getModel().getElementAt(0)));
            assertEquals("Beamer (127.0.0.1)", String.valueOf(views.getModel().getElementAt(1)));
            views.setSelectedIndex(1);
            button(views.getRootPane(), "OK").doClick();
        });

        // Reads the next message the client receives from the server.
        JsonObject show = webView.next();
        assertEquals("show", show.get("message").getAsString());
        assertEquals(SKETCH, show.getAsJsonObject("data").get("artifactID").getAsString());
        // The show message names SKETCH and lists the chosen client's identifier first in clients.
        assertEquals(identifier, show.getAsJsonObject("data").getAsJsonArray("clients").get(0).getAsString());
    }

    /**
     * The local tab opens the sketch's page; remembered, it opens again without asking. The
     * popup's "create new link" row of a code anchor, where one view is to be chosen, opens the
     * anchor's link page in that remembered view without asking.
     */
    @Test
    public void theLocalTabOpensTheSketchPageIsRememberedAndOpensTheLinkPageOfACodeAnchor() throws Exception {
        // A thread-safe list, since browse may be called off the test thread.
        List<String> browsed = new CopyOnWriteArrayList<>();
        MutablePicoContainer container = (MutablePicoContainer) ApplicationManager.getApplication().getPicoContainer();
        // Saves the host launcher for close, then registers one that only records URLs.
        hostLauncher = BrowserLauncher.getInstance();
        container.unregisterComponent(BrowserLauncher.class.getName());
        container.registerComponentInstance(BrowserLauncher.class.getName(), new BrowserLauncher() {
            @Override
            public void browse(@NotNull String url, @Nullable WebBrowser browser) {
                browsed.add(url);
            }
        });
        SVGPanelExt panel = showAllSketches();

        startAction("Sketchlink.OpenSketchInWebView", panel);
        JList<?> views = viewsDialogList();
        // OK with the remember box ticked opens the local tab, which is the first browse; the
        // second start of the action must browse again without a dialog.
        onEdt(() -> {
            find(views.getRootPane(), JCheckBox.class, any -> true).setSelected(true);
            button(views.getRootPane(), "OK").doClick();
        });
        startAction("Sketchlink.OpenSketchInWebView", panel);
        waitFor("the sketch page opened twice", () -> browsed.size() == 2);
        // The sketch page is /open/ followed by the sketch id on the server's host and port.
        assertEquals("http://" + serverURL + "/open/" + SKETCH, browsed.get(1));

        onEdt(() -> {
            // Popup mode makes the anchor's list show as a popup instead of in the tool window.
            PreviewManager.getInstance(project).setPopupPreviewMode();
            PreviewManager.getInstance(project).showPreview(SketchlinkManager.getInstance(project).getKnownAnchor(CODE), icon());
        });
        JList<?> rows = waitFor("the anchor's popup", () -> list("Create new link..."));
        SwingUtilities.invokeLater(() -> {
            // Clicks the last row, "Create new link...", found through the list's size.
            Rectangle row = rows.getCellBounds(rows.getModel().getSize() - 1, rows.getModel().getSize() - 1);
            TestHost.mouse(rows, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 2, MouseEvent.BUTTON1);
        });
        waitFor("the link page", () -> browsed.size() == 3);
        // The link page is /link/ followed by the code anchor's id.
        assertEquals("http://" + serverURL + "/link/" + CODE, browsed.get(2));
    }

    /**
     * The code anchor's icon dropped on a marker of the preview, and the other marker dropped on
     * the icon: both links reach the server.
     */
    @Test
    public void dropsBetweenTheIconAndMarkersLinkThemOnTheServer() throws Exception {
        SVGPanelExt panel = showAllSketches();
        SketchlinkManager manager = SketchlinkManager.getInstance(project);
        LinkAnchor code = manager.getKnownAnchor(CODE);

        // Drops the code anchor on MARKER1's centre (60, 50) scaled to the panel, then drops
        // MARKER2's anchor on the icon at (5, 5).
        onEdt(() -> drop(panel, code, panel.getWidth() * 60 / 300, panel.getHeight() * 50 / 200));
        onEdt(() -> drop(icon(), manager.getKnownAnchor(MARKER2), 5, 5));

        waitFor("both links on the server", () -> Boolean.FALSE.equals(server.getStore().getLink(CODE, MARKER1))
                && Boolean.FALSE.equals(server.getStore().getLink(CODE, MARKER2)));
        assertTrue(manager.isLinked(code, manager.getKnownAnchor(MARKER1), false));
        assertTrue(manager.isLinked(code, manager.getKnownAnchor(MARKER2), false));
    }

    /**
     * A drag of the anchor entering the component and dropped at the point, as AWT delivers them
     * to the component's drop target and so to its transfer handler.
     */
    private static void drop(@NotNull JComponent target, @NotNull LinkAnchor dragged, int x, int y) {
        // Both events return this transferable and answer flavour queries from it, so the
        // component's transfer handler sees the dragged anchor.
        Transferable transferable = new SketchAnchorTransferable(dragged);
        DropTargetContext context = target.getDropTarget().getDropTargetContext();
        // dragEnter comes before drop, the order in which AWT delivers them, with link as both the
        // drop action and the source actions.
        target.getDropTarget().dragEnter(new DropTargetDragEvent(context, new Point(x, y), DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
            @Override
            public Transferable getTransferable() {
                return transferable;
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return transferable.isDataFlavorSupported(flavor);
            }
        });
        target.getDropTarget().drop(new DropTargetDropEvent(context, new Point(x, y), DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
            @Override
            public Transferable getTransferable() {
                return transferable;
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return transferable.isDataFlavorSupported(flavor);
            }
        });
    }

    @NotNull
    private OverlayComponent icon() {
        // Matches the overlay component whose local anchor is CODE; the cast expects each overlay
        // component in the editor to hold a SketchlinkOverlayElementImpl.
        OverlayComponent icon = find(editor.getContentComponent(), OverlayComponent.class,
                component -> ((SketchlinkOverlayElementImpl) component.getOverlayElement()).getLocalAnchor().getAnchorId().equals(CODE));
        if (icon == null) {
            throw new AssertionError("no icon of the code anchor");
        }
        return icon;
    }

    @NotNull
    private static SketchUpload uploadDialog() throws Exception {
        return waitFor("the upload dialog", () -> showing(SketchUpload.class, any -> true));
    }

    /**
     * Picks a new image file in the file chooser of the upload dialog.
     */
    private static void chooseFile(@NotNull SketchUpload dialog, @NotNull String type) throws Exception {
        // Writes a real 40 by 30 image of the given type to a temp file, so the dialog gets a
        // readable image.
        File image = File.createTempFile("sketch", "." + type);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), type, image);
        // invokeLater, because the chooser may keep an EDT call from returning until it closes.
        SwingUtilities.invokeLater(() -> button(dialog, "...").doClick());
        JFileChooser chooser = waitFor("the file chooser", () -> showing(JFileChooser.class, any -> true));
        onEdt(() -> {
            chooser.setSelectedFile(image);
            chooser.approveSelection();
        });
        // Done once the chooser has gone and the File field shows the image's path.
        waitFor("the chosen file", () -> showing(JFileChooser.class, any -> true) == null
                && image.getPath().equals(field(dialog, "File: *").getText()));
    }

    /**
     * The text field in the row of the label.
     */
    @NotNull
    private static JTextField field(@NotNull Container dialog, @NotNull String label) {
        JLabel shown = find(dialog, JLabel.class, l -> label.equals(l.getText()));
        // Takes the label's vertical midpoint and returns the first text field whose span contains
        // it; a label at y 40 with height 20 gives 50, which matches a field from y 35 to 60.
        int y = shown.getY() + shown.getHeight() / 2;
        return find(dialog, JTextField.class, f -> f.getY() <= y && y < f.getY() + f.getHeight());
    }

    /**
     * The list of the "Open in Web View" dialog, once it is showing.
     */
    @NotNull
    private static JList<?> viewsDialogList() throws Exception {
        // The views dialog is recognised by its remember check box.
        return waitFor("the views dialog", () -> list("Remember this choice"));
    }

    /**
     * The list of a showing window that also shows the text, in a check box or in a list row.
     */
    @Nullable
    private static JList<?> list(@NotNull String text) {
        // The text may be a list row, as in the anchor popup, or a check box in the list's window,
        // as in the views dialog.
        return showing(JList.class, list -> TestHost.rows(list).contains(text)
                || find(SwingUtilities.getWindowAncestor(list), JCheckBox.class, box -> text.equals(box.getText())) != null);
    }

    /**
     * Shows the server's sketches in the tool window and returns the preview of SKETCH once its
     * markers are known.
     */
    @NotNull
    private SVGPanelExt showAllSketches() throws Exception {
        startAction("Sketchlink.ShowAllSketches", frame.getContentPane());
        // Waiting for MARKER2's anchor as well means the markers are known before a drop aims at
        // them.
        waitFor("the sketch and its markers", () -> TestHost.previewOf(frame, SKETCH) != null
                && SketchlinkManager.getInstance(project).getKnownAnchor(MARKER2) != null);
        return onEdt(() -> TestHost.previewOf(frame, SKETCH));
    }
}

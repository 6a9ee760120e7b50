package plg.ui.sketchupload;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.DataManager;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.standin.CoreHost;
import com.intellij.standin.ui.HostEditor;
import com.intellij.standin.ui.HostToolWindowManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
    @Nullable
    private WebSocket webView;
    @Nullable
    private BrowserLauncher hostLauncher;

    /**
     * A server holding a 300x200 sketch with two markers; the project's code anchor in an editor,
     * next to the tool windows, connected to the server.
     */
    @Before
    public void open() throws Exception {
        server = new SketchServer("localhost", 0, Files.createTempFile("sketchserver", ".log"));
        serverURL = "localhost:" + server.start();
        server.getStore().putSvg(SKETCH, "<svg xmlns=\"http://www.w3.org/2000/svg\" id=\"" + SKETCH + "\" width=\"300\" height=\"200\""
                + " viewBox=\"0 0 300 200\"><rect x=\"0\" y=\"0\" width=\"300\" height=\"200\" fill=\"#ddeeff\"/><g>"
                + "<rect id=\"" + MARKER1 + "\" x=\"20\" y=\"20\" width=\"80\" height=\"60\" fill-opacity=\"0\" stroke=\"#000000\"/>"
                + "<rect id=\"" + MARKER2 + "\" x=\"180\" y=\"120\" width=\"80\" height=\"60\" fill-opacity=\"0\" stroke=\"#000000\"/></g></svg>");
        for (String marker : new String[]{MARKER1, MARKER2}) {
            JsonObject metaData = new JsonObject();
            metaData.addProperty("parentID", SKETCH);
            server.getStore().putMetaData(marker, metaData);
        }
        project = TestHost.openProject("package p;\n\npublic class A {\n    /**\n     * @sketchlink " + CODE + " 0123abcd\n     */\n    void code() {}\n}\n");
        slCurrentProjectSettings.getInstance(project).setServerURL(serverURL);
        onEdt(() -> {
            editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(TestHost.getJavaFile(project)), project);
            frame = new JFrame();
            frame.add(editor.getComponent(), BorderLayout.CENTER);
            frame.add(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea(), BorderLayout.EAST);
            frame.setSize(1100, 700);
            frame.setVisible(true);
            return null;
        });
        slProjectComp.getInstance(project).setConnectedToServer(true);
        waitFor(() -> slWebsocketManager.getInstance(project).isConnected());
        onEdt(() -> {
            PsiDocumentManager.getInstance(project).commitAllDocuments();
            ((HostEditor) editor).runFoldingPass();
            return null;
        });
    }

    @After
    public void close() throws Exception {
        if (hostLauncher != null) {
            MutablePicoContainer container = (MutablePicoContainer) ApplicationManager.getApplication().getPicoContainer();
            container.unregisterComponent(BrowserLauncher.class.getName());
            container.registerComponentInstance(BrowserLauncher.class.getName(), hostLauncher);
        }
        if (webView != null) {
            webView.abort();
        }
        slWebsocketManager.getInstance(project).disconnect();
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            EditorFactory.getInstance().releaseEditor(editor);
            return null;
        });
        CoreHost.getInstance().closeProject(project);
        server.stop();
    }

    @Test
    public void importAndLinkFromTheIconUploadsTheImageWithItsDataLinksItAndShowsIt() throws Exception {
        OverlayComponent icon = onEdt(this::icon);
        assertEquals("Import and Link Sketch from File", startAction("Sketchlink.UploadNewSketch", icon));
        SketchUpload dialog = uploadDialog();
        AbstractButton ok = onEdt(() -> button(dialog, "OK"));
        assertFalse(onEdt(ok::isEnabled));
        chooseFile(dialog, "png");
        assertFalse("a title is required", onEdt(ok::isEnabled));
        onEdt(() -> {
            field(dialog, "Title: *").setText("Payment");
            field(dialog, "Author(s): *").setText("Ann");
            find(dialog, JTextArea.class).get(0).setText("How the customer pays");
            return null;
        });
        assertTrue(onEdt(ok::isEnabled));
        onEdt(() -> {
            ok.doClick();
            return null;
        });

        waitFor(() -> server.getStore().getSketches(false).size() == 2);
        String id = server.getStore().getSketches(false).stream().filter(s -> !s.equals(SKETCH)).findFirst().get();
        JsonObject metaData = server.getStore().getMetaData(id);
        assertEquals("Payment", metaData.get("title").getAsString());
        assertEquals("Ann", metaData.get("authors").getAsString());
        assertEquals("How the customer pays", metaData.get("annotation").getAsString());
        assertEquals(Boolean.FALSE, server.getStore().getLink(CODE, id));
        SketchlinkManager manager = SketchlinkManager.getInstance(project);
        waitFor(() -> previewOf(id) != null);
        assertTrue(manager.isLinked(manager.getKnownAnchor(CODE), manager.getKnownAnchor(id), false));
    }

    /**
     * The upload waits for the answer on the event dispatch thread; when it does not come, the
     * dialog stays open and can be cancelled.
     */
    @Test
    public void anUploadToAServerThatDoesNotAnswerEndsAndLeavesTheDialogOpen() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            slCurrentProjectSettings.getInstance(project).setServerURL("localhost:" + silent.getLocalPort());
            assertEquals("Import Sketch from File", startAction("Sketchlink.UploadNewSketch", frame.getContentPane()));
            SketchUpload dialog = uploadDialog();
            chooseFile(dialog, "jpg");
            onEdt(() -> {
                field(dialog, "Title: *").setText("Payment");
                return null;
            });
            SwingUtilities.invokeLater(() -> button(dialog, "OK").doClick());

            waitFor(() -> dialog.isDone() && dialog.isShowing());
            onEdt(() -> {
                button(dialog, "Cancel").doClick();
                return null;
            });
        }
        assertFalse(PreviewManager.getInstance(project).getPreviewHandler() instanceof PreviewHandlerToolwindow);
    }

    @Test
    public void aShowRequestReachesTheWebViewChosenForASketch() throws Exception {
        List<JsonObject> received = new CopyOnWriteArrayList<>();
        webView = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://" + serverURL + "/websocket"), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    received.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                    text.setLength(0);
                }
                socket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        webView.sendText("{\"id\":\"" + UUID.randomUUID() + "\",\"message\":\"register\",\"type\":\"request\",\"data\":"
                + "{\"clientType\":\"webview\",\"preferredDisplayName\":\"Beamer\",\"protocolVersion\":1.0}}", true);
        waitFor(() -> received.size() == 1);
        String identifier = received.get(0).getAsJsonObject("data").get("identifier").getAsString();
        SVGPanelExt panel = showAllSketches();
        waitFor(() -> !PreviewManager.getInstance(project).getViewsFor(null).isEmpty());

        startAction("Sketchlink.OpenSketchInWebView", panel);
        JList<?> views = viewsDialogList();
        onEdt(() -> {
            assertEquals("New local browser tab", String.valueOf(views.getModel().getElementAt(0)));
            assertEquals("Beamer (127.0.0.1)", String.valueOf(views.getModel().getElementAt(1)));
            views.setSelectedIndex(1);
            button(views.getRootPane(), "OK").doClick();
            return null;
        });

        waitFor(() -> received.size() == 2);
        JsonObject show = received.get(1);
        assertEquals("show", show.get("message").getAsString());
        assertEquals(SKETCH, show.getAsJsonObject("data").get("artifactID").getAsString());
        assertEquals(identifier, show.getAsJsonObject("data").getAsJsonArray("clients").get(0).getAsString());
    }

    /**
     * The local tab opens the sketch's page; remembered, it opens again without asking. The
     * popup's "create new link" row of a code anchor opens the anchor's link page.
     */
    @Test
    public void theLocalTabOpensTheSketchPageIsRememberedAndOpensTheLinkPageOfACodeAnchor() throws Exception {
        List<String> browsed = new CopyOnWriteArrayList<>();
        MutablePicoContainer container = (MutablePicoContainer) ApplicationManager.getApplication().getPicoContainer();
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
        onEdt(() -> {
            find(views.getRootPane(), JCheckBox.class).get(0).setSelected(true);
            button(views.getRootPane(), "OK").doClick();
            return null;
        });
        startAction("Sketchlink.OpenSketchInWebView", panel);
        waitFor(() -> browsed.size() == 2);
        assertEquals("http://" + serverURL + "/open/" + SKETCH, browsed.get(1));

        onEdt(() -> {
            PreviewManager.getInstance(project).setPopupPreviewMode();
            PreviewManager.getInstance(project).showPreview(SketchlinkManager.getInstance(project).getKnownAnchor(CODE), icon());
            return null;
        });
        waitFor(() -> list("Create new link...") != null);
        SwingUtilities.invokeLater(() -> {
            JList<?> rows = list("Create new link...");
            Rectangle row = rows.getCellBounds(rows.getModel().getSize() - 1, rows.getModel().getSize() - 1);
            rows.dispatchEvent(new MouseEvent(rows, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        JList<?> codeViews = viewsDialogList();
        onEdt(() -> {
            button(codeViews.getRootPane(), "OK").doClick();
            return null;
        });
        waitFor(() -> browsed.size() == 3);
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

        onEdt(() -> drop(panel, code, panel.getWidth() * 60 / 300, panel.getHeight() * 50 / 200));
        onEdt(() -> drop(icon(), manager.getKnownAnchor(MARKER2), 5, 5));

        waitFor(() -> Boolean.FALSE.equals(server.getStore().getLink(CODE, MARKER1)) && Boolean.FALSE.equals(server.getStore().getLink(CODE, MARKER2)));
        assertTrue(manager.isLinked(code, manager.getKnownAnchor(MARKER1), false));
        assertTrue(manager.isLinked(code, manager.getKnownAnchor(MARKER2), false));
    }

    /**
     * A drag of the anchor entering the component and dropped at the point, as AWT delivers them
     * to the component's drop target and so to its transfer handler.
     */
    private static Void drop(@NotNull JComponent target, @NotNull LinkAnchor dragged, int x, int y) {
        Transferable transferable = new SketchAnchorTransferable(dragged);
        DropTargetContext context = target.getDropTarget().getDropTargetContext();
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
        return null;
    }

    @NotNull
    private OverlayComponent icon() {
        for (OverlayComponent component : find(editor.getContentComponent(), OverlayComponent.class)) {
            if (((SketchlinkOverlayElementImpl) component.getOverlayElement()).getLocalAnchor().getAnchorId().equals(CODE)) {
                return component;
            }
        }
        throw new AssertionError("no icon of the code anchor");
    }

    /**
     * Updates the action in the data context of the component and runs it later on the event
     * dispatch thread, as a click does (it may open a modal dialog); returns the updated text.
     */
    private static String startAction(@NotNull String id, @NotNull Component context) throws Exception {
        AnAction action = ActionManager.getInstance().getAction(id);
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(context), ActionPlaces.EDITOR_POPUP,
                action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0);
        onEdt(() -> {
            action.update(event);
            return null;
        });
        assertTrue(event.getPresentation().isEnabled());
        SwingUtilities.invokeLater(() -> action.actionPerformed(event));
        return event.getPresentation().getText();
    }

    @NotNull
    private static SketchUpload uploadDialog() throws Exception {
        waitFor(() -> visible(SketchUpload.class) != null);
        return onEdt(() -> visible(SketchUpload.class));
    }

    /**
     * Picks a new image file in the file chooser of the upload dialog.
     */
    private static void chooseFile(@NotNull SketchUpload dialog, @NotNull String type) throws Exception {
        File image = File.createTempFile("sketch", "." + type);
        ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), type, image);
        SwingUtilities.invokeLater(() -> button(dialog, "...").doClick());
        waitFor(() -> chooser() != null);
        onEdt(() -> {
            chooser().setSelectedFile(image);
            chooser().approveSelection();
            return null;
        });
        waitFor(() -> chooser() == null && image.getPath().equals(field(dialog, "File: *").getText()));
    }

    @Nullable
    private static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && !find(window, JFileChooser.class).isEmpty()) {
                return find(window, JFileChooser.class).get(0);
            }
        }
        return null;
    }

    /**
     * The text field in the row of the label.
     */
    @NotNull
    private static JTextField field(@NotNull Container dialog, @NotNull String label) {
        JLabel shown = find(dialog, JLabel.class).stream().filter(l -> label.equals(l.getText())).findFirst().get();
        int y = shown.getY() + shown.getHeight() / 2;
        return find(dialog, JTextField.class).stream().filter(f -> f.getY() <= y && y < f.getY() + f.getHeight()).findFirst().get();
    }

    /**
     * The list of the "Open in Web View" dialog, once it is showing.
     */
    @NotNull
    private static JList<?> viewsDialogList() throws Exception {
        waitFor(() -> list("Remember this choice") != null);
        return onEdt(() -> list("Remember this choice"));
    }

    /**
     * The list of the showing window that also shows the text, in a check box or in a list row.
     */
    @Nullable
    private static JList<?> list(@NotNull String text) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && !find(window, JList.class).isEmpty()) {
                JList<?> list = find(window, JList.class).get(0);
                boolean rows = false;
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    rows |= text.equals(String.valueOf(list.getModel().getElementAt(i)));
                }
                if (rows || find(window, JCheckBox.class).stream().anyMatch(c -> text.equals(c.getText()))) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Shows the server's sketches in the tool window and returns the preview of SKETCH once its
     * markers are known.
     */
    @NotNull
    private SVGPanelExt showAllSketches() throws Exception {
        startAction("Sketchlink.ShowAllSketches", frame.getContentPane());
        waitFor(() -> previewOf(SKETCH) != null && SketchlinkManager.getInstance(project).getKnownAnchor(MARKER2) != null);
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

    @Nullable
    private static <T extends Window> T visible(@NotNull Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && type.isInstance(window)) {
                return type.cast(window);
            }
        }
        return null;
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

    /**
     * Runs on the event dispatch thread; fails when it stays blocked for 10 s.
     */
    private static <T> T onEdt(@NotNull Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls the condition on the event dispatch thread until it holds, for at most 10 s.
     */
    private static void waitFor(@NotNull Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!onEdt(() -> {
            try {
                return condition.call();
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                return false;
            }
        })) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(50);
        }
    }
}

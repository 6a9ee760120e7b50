package plg.websocket;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.standin.CoreHost;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.TestHost;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The toolbar action connects to the sketch server and disconnects; the code anchors and links
 * of the project reach the server.
 */
public class ConnectJobTest {
    static final String CODE_ID = "c-0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String SKETCH_ID = "s-7c9e6679-7425-40de-944b-e07fc1f90ae7";
    static final String JAVA_TEXT = "package p;\n\npublic class A {\n    /**\n     * @sketchlink " + CODE_ID
            + "\n     */\n    void code() {\n    }\n}\n";

    private SketchServer server;
    private Project project;
    private Editor editor;

    /**
     * A server on a free port, and the project's file open in an editor, so its code anchor is
     * known.
     */
    @Before
    public void open() throws Exception {
        server = new SketchServer("localhost", 0);
        int port = server.start();
        project = TestHost.openProject(JAVA_TEXT);
        slCurrentProjectSettings.getInstance(project).setServerURL("localhost:" + port);
        editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(TestHost.getJavaFile(project)), project);
    }

    /**
     * Closing the project disconnects.
     */
    @After
    public void close() {
        EditorFactory.getInstance().releaseEditor(editor);
        CoreHost.getInstance().closeProject(project);
        server.stop();
    }

    static void waitFor(@NotNull String what, @NotNull BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Whether a showing window (a balloon, say) has a label with the given text.
     */
    static boolean isShowing(@NotNull String text) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && contains(window, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(@NotNull Container container, @NotNull String text) {
        for (Component component : container.getComponents()) {
            if ((component instanceof JLabel && String.valueOf(((JLabel) component).getText()).contains(text))
                    || (component instanceof Container && contains((Container) component, text))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the toolbar action on the event dispatch thread, as a click does; returns at once.
     */
    private void clickConnect() {
        AnAction action = ActionManager.getInstance().getAction("Sketchlink.ConnectToWebSocket");
        SwingUtilities.invokeLater(() -> ActionManager.getInstance().tryToExecute(action, null, editor.getContentComponent(), "MainToolBar", true));
    }

    /**
     * The action's text after an update, as the toolbar shows it.
     */
    @NotNull
    private String connectText() throws Exception {
        AnAction action = ActionManager.getInstance().getAction("Sketchlink.ConnectToWebSocket");
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(editor.getContentComponent()),
                "MainToolBar", action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0);
        SwingUtilities.invokeAndWait(() -> action.update(event));
        return event.getPresentation().getText();
    }

    @Test
    public void theActionConnectsRegistersCreatesTheCodeAnchorOnTheServerAndDisconnects() throws Exception {
        clickConnect();
        waitFor("the registration balloon", () -> isShowing("Registration to Sketchlink Server successful"));
        waitFor("the code anchor on the server", () -> server.getStore().getMetaData(CODE_ID) != null);
        assertEquals("/p/A.java", server.getStore().getMetaData(CODE_ID).get("path").getAsString());
        assertEquals(slApplicationState.RESOURCE_BUNDLE.getString("disconnect.from.sketchlink.server"), connectText());

        clickConnect();
        waitFor("the disconnection", () -> !slWebsocketManager.getInstance(project).isConnected());
        assertEquals(slApplicationState.RESOURCE_BUNDLE.getString("connect.to.sketchlink.server"), connectText());
    }

    /**
     * Making a link while disconnected starts the connection; the link waits in the queue until
     * the connection is open. Changing it later (deprecating it) updates it on the server.
     */
    @Test
    public void aLinkMadeWhileDisconnectedReachesTheServerAndItsChangeFollows() throws Exception {
        SketchlinkManager manager = SketchlinkManager.getInstance(project);
        LinkAnchor code = manager.getKnownAnchor(CODE_ID);
        LinkAnchor sketch = manager.addRemote(SKETCH_ID, null, project);
        manager.addLink(code, sketch, false, true);
        waitFor("the link on the server", () -> Boolean.FALSE.equals(server.getStore().getLink(CODE_ID, SKETCH_ID)));

        manager.addLink(code, sketch, true, true);
        waitFor("the deprecation on the server", () -> Boolean.TRUE.equals(server.getStore().getLink(CODE_ID, SKETCH_ID)));
    }

    /**
     * Neither a URL that does not parse nor a web server without the websocket (it answers the
     * upgrade with 404) gives a connection; each shows the invalid-server dialog.
     */
    @Test
    public void anInvalidUrlOrAServerWithoutTheWebsocketShowsTheDialogAndMakesNoConnection() throws Exception {
        HttpServer webServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        webServer.start();
        String title = slApplicationState.RESOURCE_BUNDLE.getString("invalid.server.url");
        try {
            for (String url : new String[]{"local host:80", "localhost:" + webServer.getAddress().getPort()}) {
                slCurrentProjectSettings.getInstance(project).setServerURL(url);
                clickConnect();
                waitFor("the invalid-server dialog for " + url, () -> findDialog(title) != null);
                SwingUtilities.invokeAndWait(() -> findDialog(title).dispose());
                assertFalse(slWebsocketManager.getInstance(project).isConnected());
            }
        } finally {
            webServer.stop(0);
        }
    }

    @Nullable
    private static JDialog findDialog(@NotNull String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }
}

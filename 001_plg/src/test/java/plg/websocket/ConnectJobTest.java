package plg.websocket;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import javax.swing.JDialog;

import org.jetbrains.annotations.NotNull;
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
import static plg.TestHost.isShowing;
import static plg.TestHost.onEdt;
import static plg.TestHost.showingDialog;
import static plg.TestHost.waitFor;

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
        project = TestHost.openProject(JAVA_TEXT);
        server = TestHost.startServer(project);
        editor = TestHost.createEditor(project);
    }

    /**
     * Closing the project disconnects.
     */
    @After
    public void close() throws Exception {
        TestHost.closeProject(project);
        server.stop();
    }

    /**
     * Runs the toolbar action as a click does; returns at once.
     */
    private void clickConnect() throws Exception {
        TestHost.startAction("Sketchlink.ConnectToWebSocket", editor.getContentComponent());
    }

    /**
     * The action's text after an update, as the toolbar shows it.
     */
    @NotNull
    private String connectText() throws Exception {
        return TestHost.updateAction("Sketchlink.ConnectToWebSocket", editor.getContentComponent()).getPresentation().getText();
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
     * upgrade with 404) gives a connection; each shows the invalid-server dialog and leaves the
     * project "not connected".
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
                JDialog dialog = waitFor("the invalid-server dialog for " + url, () -> showingDialog(title));
                onEdt(dialog::dispose);
                assertFalse(slWebsocketManager.getInstance(project).isConnected());
                // The settings page reads this flag for "Currently connected", once the action ends.
                assertFalse(onEdt(() -> slCurrentProjectSettings.getInstance(project).isConnected()));
            }
        } finally {
            webServer.stop(0);
        }
    }
}

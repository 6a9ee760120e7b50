/*
 * Checks how a connected IDE answers requests that a second websocket client sends through the
 * same server. Each test starts from a setup that opens the project's file, connects the IDE and
 * registers the app. Setup waits until the IDE's code anchor is in the server's store, so the
 * app's requests find that anchor. The tests cover a "show" request with remote navigation on and
 * off, and a "getContainedAnchors" request for a known and an unknown file.
 */
package plg.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.TestHost;
import plg.WebSocketTestClient;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static plg.TestHost.isShowing;
import static plg.TestHost.waitFor;
import static plg.websocket.ConnectJobTest.CODE_ID;

/**
 * Another client of the server (a sketching app) asks the connected IDE to show a code anchor
 * and to list the anchors of a class.
 */
public class RemoteRequestsJobTest {
    private SketchServer server;
    private Project project;
    private Editor editor;
    /**
     * The second client on the server, playing the app that sends requests to the IDE.
     */
    private WebSocketTestClient app;

    /**
     * The IDE with the file open is connected (its code anchor is on the server), and the app is
     * registered.
     */
    @Before
    public void connect() throws Exception {
        project = TestHost.openProject(ConnectJobTest.JAVA_TEXT);
        server = TestHost.startServer(project);
        editor = TestHost.createEditor(project);
        slWebsocketManager.getInstance(project).connect();
        // connect() is followed by this wait: the anchor's metadata appears on the server only
        // after the IDE has registered.
        waitFor("the IDE's registration", () -> server.getStore().getMetaData(CODE_ID) != null);
        // Uses the URL from the project settings, so the app reaches the same server the IDE
        // connected to.
        app = new WebSocketTestClient(slCurrentProjectSettings.getInstance(project).getServerURL());
        app.register("sketchapp", "Sketch app");
    }

    @After
    public void close() throws Exception {
        // The app closes first, then the project and then the server they both use.
        app.close();
        TestHost.closeProject(project);
        server.stop();
    }

    @NotNull
    private static JsonObject artifact(@NotNull String id) {
        JsonObject data = new JsonObject();
        data.addProperty("artifactID", id);
        return data;
    }

    /**
     * The text offset of the first PsiMethod in the file, which in JAVA_TEXT is code(), the method
     * whose doc comment holds the sketchlink tag.
     */
    private int targetOffset() {
        return PsiTreeUtil.findChildOfType(TestHost.getJavaFile(project), PsiMethod.class).getTextOffset();
    }

    @Test
    public void showOfACodeAnchorPutsTheCaretAtItsTarget() throws Exception {
        // The setting is changed before the request is sent, so it is in force when the IDE
        // handles the request.
        slCurrentProjectSettings.getInstance(project).setAllowRemoteNavigation(true);
        app.send("show", artifact(CODE_ID));
        waitFor("the show balloon", () -> isShowing("Received show request for"));
        waitFor("the caret at the anchor's target", () -> editor.getCaretModel().getOffset() == targetOffset());
    }

    @Test
    public void showIsRefusedWhileRemoteNavigationIsOff() throws Exception {
        slCurrentProjectSettings.getInstance(project).setAllowRemoteNavigation(false);
        app.send("show", artifact(CODE_ID));
        waitFor("the refusal balloon", () -> isShowing(slApplicationState.RESOURCE_BUNDLE.getString(
                "a.remote.request.for.local.navigation.has.been.blocked.p.because.this.feature.has.been.disabled.in.the.sketchlink.configuration.be.the.user")));
        // Offset 0 is where the new editor's caret starts, so the refused request left it unmoved.
        assertEquals(0, editor.getCaretModel().getOffset());
    }

    /**
     * An unknown class gets no answer, so the first answer the app sees is the one for the file.
     */
    @Test
    public void getContainedAnchorsAnswersTheIdsOfTheClassFileAndNothingForAnUnknownClass() throws Exception {
        // The unknown path is sent first; the test relies on it getting no reply at all.
        JsonObject unknown = new JsonObject();
        unknown.addProperty("path", "p/Missing.java");
        app.send("getContainedAnchors", unknown);
        JsonObject known = new JsonObject();
        known.addProperty("path", "p/A.java");
        // send returns the ID of the request, which the matching response carries back.
        String id = app.send("getContainedAnchors", known);

        // The next message the app receives; since the unknown class got no reply, this is the
        // answer to the request for p/A.java.
        JsonObject answer = app.next();
        assertEquals(id, answer.get("id").getAsString());
        assertEquals("response", answer.get("type").getAsString());
        JsonArray expected = new JsonArray();
        expected.add(CODE_ID);
        assertEquals(expected, answer.getAsJsonObject("data").getAsJsonArray("containedAnchors"));
        // The missing file is reported only as a balloon in the IDE, not to the app.
        waitFor("the file-not-found balloon", () -> isShowing("getContainedAnchors error: File not found"));
    }
}

package plg.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.standin.CoreHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.TestHost;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static plg.websocket.ConnectJobTest.CODE_ID;
import static plg.websocket.ConnectJobTest.isShowing;
import static plg.websocket.ConnectJobTest.waitFor;

/**
 * Another client of the server (a sketching app) asks the connected IDE to show a code anchor
 * and to list the anchors of a class.
 */
public class RemoteRequestsJobTest {
    private SketchServer server;
    private Project project;
    private Editor editor;
    private WebSocket app;
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    /**
     * The IDE with the file open is connected (its code anchor is on the server), and the app is
     * registered.
     */
    @Before
    public void connect() throws Exception {
        server = new SketchServer("localhost", 0);
        int port = server.start();
        project = TestHost.openProject(ConnectJobTest.JAVA_TEXT);
        slCurrentProjectSettings.getInstance(project).setServerURL("localhost:" + port);
        editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(TestHost.getJavaFile(project)), project);
        slWebsocketManager.getInstance(project).connect();
        waitFor("the IDE's registration", () -> server.getStore().getMetaData(CODE_ID) != null);

        app = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/websocket"), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    received.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                    text.setLength(0);
                }
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        JsonObject register = new JsonObject();
        register.addProperty("clientType", "sketchapp");
        register.addProperty("preferredDisplayName", "Sketch app");
        register.addProperty("protocolVersion", 1.0);
        assertEquals(send("register", register), next().get("id").getAsString());
    }

    @After
    public void close() {
        app.abort();
        EditorFactory.getInstance().releaseEditor(editor);
        CoreHost.getInstance().closeProject(project);
        server.stop();
    }

    /**
     * Sends a request from the app and returns its id.
     */
    @NotNull
    private String send(@NotNull String message, @NotNull JsonObject data) {
        JsonObject frame = new JsonObject();
        String id = UUID.randomUUID().toString();
        frame.addProperty("id", id);
        frame.addProperty("message", message);
        frame.addProperty("type", "request");
        frame.add("data", data);
        app.sendText(frame.toString(), true).join();
        return id;
    }

    @NotNull
    private JsonObject next() throws InterruptedException {
        JsonObject frame = received.poll(10, TimeUnit.SECONDS);
        if (frame == null) {
            throw new AssertionError("No frame reached the app");
        }
        return frame;
    }

    @NotNull
    private static JsonObject artifact(@NotNull String id) {
        JsonObject data = new JsonObject();
        data.addProperty("artifactID", id);
        return data;
    }

    private int targetOffset() {
        return PsiTreeUtil.findChildOfType(TestHost.getJavaFile(project), PsiMethod.class).getTextOffset();
    }

    @Test
    public void showOfACodeAnchorPutsTheCaretAtItsTarget() throws Exception {
        slCurrentProjectSettings.getInstance(project).setAllowRemoteNavigation(true);
        send("show", artifact(CODE_ID));
        waitFor("the show balloon", () -> isShowing("Received show request for"));
        waitFor("the caret at the anchor's target", () -> editor.getCaretModel().getOffset() == targetOffset());
    }

    @Test
    public void showIsRefusedWhileRemoteNavigationIsOff() throws Exception {
        slCurrentProjectSettings.getInstance(project).setAllowRemoteNavigation(false);
        send("show", artifact(CODE_ID));
        waitFor("the refusal balloon", () -> isShowing(slApplicationState.RESOURCE_BUNDLE.getString(
                "a.remote.request.for.local.navigation.has.been.blocked.p.because.this.feature.has.been.disabled.in.the.sketchlink.configuration.be.the.user")));
        assertEquals(0, editor.getCaretModel().getOffset());
    }

    /**
     * An unknown class gets no answer, so the first answer the app sees is the one for the file.
     */
    @Test
    public void getContainedAnchorsAnswersTheIdsOfTheClassFileAndNothingForAnUnknownClass() throws Exception {
        JsonObject unknown = new JsonObject();
        unknown.addProperty("path", "p/Missing.java");
        send("getContainedAnchors", unknown);
        JsonObject known = new JsonObject();
        known.addProperty("path", "p/A.java");
        String id = send("getContainedAnchors", known);

        JsonObject answer = next();
        assertEquals(id, answer.get("id").getAsString());
        assertEquals("response", answer.get("type").getAsString());
        JsonArray expected = new JsonArray();
        expected.add(CODE_ID);
        assertEquals(expected, answer.getAsJsonObject("data").getAsJsonArray("containedAnchors"));
        waitFor("the file-not-found balloon", () -> isShowing("getContainedAnchors error: File not found"));
    }
}

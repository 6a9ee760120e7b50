package plg;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import static org.junit.Assert.assertEquals;

/**
 * A second client of the sketch server (a sketching app or a web view) that queues the frames it
 * receives.
 */
public class WebSocketTestClient implements WebSocket.Listener {
    /**
     * Filled on the HTTP client's listener thread and drained by next() on the test thread; the
     * blocking queue hands frames across.
     */
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    /**
     * Holds the parts of a message received so far, since onText may deliver one message in
     * several calls.
     */
    private final StringBuilder text = new StringBuilder();
    @NotNull
    private final WebSocket socket;

    public WebSocketTestClient(@NotNull String serverURL) throws Exception {
        // Waits up to 10 s for the handshake; get throws when it does not finish in time.
        socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://" + serverURL + "/websocket"), this)
                .get(10, TimeUnit.SECONDS);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            received.add(JsonParser.parseString(text.toString()).getAsJsonObject());
            // Cleared after each whole message, so the next one starts empty.
            text.setLength(0);
        }
        // Asks for one more message; the WebSocket API delivers nothing further until requested.
        webSocket.request(1);
        // A null stage means the data may be reclaimed at once, which holds here because it was
        // already copied into text.
        return null;
    }

    /**
     * Registers as a client of the type; returns the server's answer.
     */
    @NotNull
    public JsonObject register(@NotNull String clientType, @NotNull String displayName) throws InterruptedException {
        JsonObject register = new JsonObject();
        register.addProperty("clientType", clientType);
        register.addProperty("preferredDisplayName", displayName);
        // The protocol version is sent as the JSON number 1.0.
        register.addProperty("protocolVersion", 1.0);
        String id = send("register", register);
        JsonObject answer = next();
        // The answer must carry the request's id; any other frame arriving first fails here.
        assertEquals(id, answer.get("id").getAsString());
        return answer;
    }

    /**
     * Sends a request and returns its id.
     */
    @NotNull
    public String send(@NotNull String message, @NotNull JsonObject data) {
        JsonObject frame = new JsonObject();
        String id = UUID.randomUUID().toString();
        frame.addProperty("id", id);
        frame.addProperty("message", message);
        frame.addProperty("type", "request");
        frame.add("data", data);
        // Sends the frame as one whole message and blocks until the send completes.
        socket.sendText(frame.toString(), true).join();
        return id;
    }

    /**
     * The next frame received, within 10 s.
     */
    @NotNull
    public JsonObject next() throws InterruptedException {
        // Returns null after 10 s with nothing queued, which becomes the failure below.
        JsonObject frame = received.poll(10, TimeUnit.SECONDS);
        if (frame == null) {
            throw new AssertionError("No frame reached the client");
        }
        return frame;
    }

    public void close() {
        // Drops the connection at once, without a closing handshake.
        socket.abort();
    }
}

// Replacement for the sketch server (another program that cannot be had here): tests of the rules a job depends on.
package sketchserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SketchServerTest {
	private final HttpClient http = HttpClient.newHttpClient();
	private SketchServer server;
	private int port;

	/** A websocket client that queues the frames it receives. */
	private class Client implements WebSocket.Listener {
		final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
		final StringBuilder part = new StringBuilder();
		final WebSocket socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/websocket"), this).join();

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				frames.add(JsonParser.parseString(part.toString()).getAsJsonObject());
				part.setLength(0);
			}
			webSocket.request(1);
			return null;
		}

		void send(String id, String message, String type, String data) {
			socket.sendText("{\"id\":\"" + id + "\",\"message\":\"" + message + "\",\"type\":\"" + type + "\",\"data\":" + data + "}", true).join();
		}

		JsonObject request(String message, String data) throws InterruptedException {
			send(UUID.randomUUID().toString(), message, "request", data);
			return next();
		}

		JsonObject next() throws InterruptedException {
			JsonObject frame = frames.poll(5, TimeUnit.SECONDS);
			assertNotNull(frame);
			return frame;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new SketchServer("localhost", 0, File.createTempFile("sketchserver", ".log").toPath());
		port = server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String upload(String artifactID) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sketches?title=T&authors=A&annotation=&artifactID=" + artifactID))
				.POST(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	@Test
	public void uploadedPngComesBackAsSvgWithTheSketchID() throws Exception {
		String id = upload("");
		assertTrue(id.matches("s-[0-9a-f-]{36}"));
		String svg = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sketches/svg/" + id)).build(), HttpResponse.BodyHandlers.ofString()).body();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(svg))).getDocumentElement();
		assertEquals("svg", root.getTagName());
		assertEquals(id, root.getAttribute("id"));
		assertEquals("0 0 3 2", root.getAttribute("viewBox"));
		assertTrue(((Element) root.getElementsByTagName("image").item(0)).getAttribute("xlink:href").startsWith("data:image/png;base64,"));
		assertEquals(1, root.getElementsByTagName("g").getLength());
	}

	@Test
	public void unlinkedSketchesLeaveOutLinkedOnes() throws Exception {
		String linked = upload("c-" + UUID.randomUUID());
		String unlinked = upload("");
		JsonObject answer = new Client().request("getSketches", "{\"filter\":\"unlinked\"}");
		assertEquals("response", answer.get("type").getAsString());
		assertEquals("unlinked", answer.getAsJsonObject("data").get("filter").getAsString());
		String sketches = answer.getAsJsonObject("data").getAsJsonArray("sketches").toString();
		assertTrue(sketches.contains(unlinked));
		assertFalse(sketches.contains(linked));
	}

	@Test
	public void containedAnchorsRequestGoesToTheIdeAndItsAnswerBack() throws Exception {
		Client ide = new Client();
		Client other = new Client();
		ide.request("register", "{\"clientType\":\"ide\",\"preferredDisplayName\":\"IDE\",\"protocolVersion\":1.0}");
		other.request("register", "{\"clientType\":\"webview\",\"preferredDisplayName\":\"View\",\"protocolVersion\":1.0}");
		String id = UUID.randomUUID().toString();
		other.send(id, "getContainedAnchors", "request", "{\"path\":\"/pkg/A.java\"}");
		JsonObject forwarded = ide.next();
		assertEquals(id, forwarded.get("id").getAsString());
		assertEquals("pkg/A.java", forwarded.getAsJsonObject("data").get("path").getAsString());
		ide.send(id, "getContainedAnchors", "response", "{\"path\":\"pkg/A.java\",\"containedAnchors\":[\"c-1\"]}");
		JsonObject answer = other.next();
		assertEquals(id, answer.get("id").getAsString());
		assertEquals("response", answer.get("type").getAsString());
		assertEquals("[\"c-1\"]", answer.getAsJsonObject("data").getAsJsonArray("containedAnchors").toString());
	}
}

// Replacement for the sketch server (another program that cannot be had here): the websocket commands.
package sketchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles the JSON frames of all websocket connections (PROTOCOL.md 8.2-8.4): keeps the client registry,
 * answers the store commands itself and forwards show, getContainedAnchors and any other request, relaying
 * the answers to forwarded requests back to the client that asked.
 */
@ChannelHandler.Sharable
public class WebSocketRouter extends SimpleChannelInboundHandler<TextWebSocketFrame> {
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private final Store store;
	private final Path logFile;
	private final Map<Channel, Client> clients = new LinkedHashMap<>();
	// request id -> the connection that sent the forwarded request
	private final Map<String, Channel> pending = new HashMap<>();

	private static class Client {
		String identifier;
		String displayName;
		String clientType;
		String ipAddress;
	}

	public WebSocketRouter(Store store, Path logFile) {
		this.store = store;
		this.logFile = logFile;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
		String text = frame.text();
		System.out.println("[ws " + name(ctx.channel()) + "] " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
		JsonObject top;
		try {
			top = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			System.err.println("Dropped a frame that is not a JSON object: " + e);
			return;
		}
		handle(ctx.channel(), top, text);
	}

	@Override
	public synchronized void channelInactive(ChannelHandlerContext ctx) throws Exception {
		clients.remove(ctx.channel());
		pending.values().removeIf(ctx.channel()::equals);
		super.channelInactive(ctx);
	}

	private synchronized void handle(Channel from, JsonObject top, String text) {
		String id = string(top, "id");
		String message = string(top, "message");
		String type = string(top, "type");
		JsonObject data = top.get("data") instanceof JsonObject ? top.getAsJsonObject("data") : new JsonObject();

		if (type.equals("response") || type.equals("error")) {
			Channel origin = pending.remove(id);
			// the IDE opens a dialog for every error but codes 1 and 2; error-4 frames that answer our own
			// responses are not pending and so are dropped here
			boolean badError = type.equals("error") && isIde(origin) && !string(data, "code").matches("[12]");
			if (origin != null && !badError) {
				origin.writeAndFlush(new TextWebSocketFrame(text));
			}
			return;
		}
		if (!type.equals("request") && !type.equals("broadcast")) {
			return;
		}
		String artifactID = string(data, "artifactID");
		JsonObject answer = new JsonObject();
		switch (message) {
			case "register":
				Client client = new Client();
				clients.remove(from);
				client.identifier = UUID.randomUUID().toString();
				client.clientType = string(data, "clientType");
				client.displayName = uniqueName(string(data, "preferredDisplayName").isEmpty() ? client.clientType : string(data, "preferredDisplayName"));
				client.ipAddress = ipAddress(from);
				clients.put(from, client);
				answer.addProperty("displayName", client.displayName);
				answer.addProperty("protocolVersion", 1.0f);
				answer.addProperty("identifier", client.identifier);
				break;
			case "getAvailableClients":
				JsonArray list = new JsonArray();
				for (Map.Entry<Channel, Client> entry : clients.entrySet()) {
					if (entry.getKey() != from) {
						JsonObject view = new JsonObject();
						view.addProperty("displayName", entry.getValue().displayName);
						view.addProperty("type", entry.getValue().clientType);
						view.addProperty("identifier", entry.getValue().identifier);
						view.addProperty("ipAddress", entry.getValue().ipAddress);
						list.add(view);
					}
				}
				answer.add("clients", list);
				break;
			case "getArtifactMetaData":
				JsonObject metaData = store.getMetaData(artifactID);
				if (metaData == null && artifactID.startsWith("c")) {
					sendUnknown(from, id, message, artifactID);
					return;
				}
				answer.addProperty("artifactID", artifactID);
				answer.add("metaData", metaData);
				break;
			case "createArtifact":
			case "updateArtifactMetaData":
				store.putMetaData(artifactID, data.get("metaData") instanceof JsonObject ? data.getAsJsonObject("metaData") : new JsonObject());
				answer.addProperty("artifactID", artifactID);
				break;
			case "createLink":
			case "updateLink":
				store.putLink(string(data, "artifactID1"), string(data, "artifactID2"), string(data, "isDeprecated").equals("true"));
				break;
			case "deleteLink":
				store.deleteLink(string(data, "artifactID1"), string(data, "artifactID2"));
				break;
			case "getLinkedArtifacts":
				JsonArray links = new JsonArray();
				store.getLinkedArtifacts(artifactID).forEach(links::add);
				// a code anchor the server has never heard of: the IDE creates it (its lookup at register time)
				if (links.isEmpty() && store.getMetaData(artifactID) == null && artifactID.startsWith("c")) {
					sendUnknown(from, id, message, artifactID);
					return;
				}
				answer.addProperty("artifactID", artifactID);
				answer.add("linkedArtifacts", links);
				break;
			case "getSketches":
				JsonArray sketches = new JsonArray();
				store.getSketches(string(data, "filter").equals("unlinked")).forEach(sketches::add);
				answer.add("sketches", sketches);
				answer.add("filter", data.get("filter"));
				break;
			case "log":
				try {
					Files.writeString(logFile, LocalDateTime.now() + ";" + name(from) + ";" + string(data, "message") + "\n",
							StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				} catch (IOException e) {
					System.err.println("Cannot write the log file " + logFile + ": " + e);
				}
				return;
			case "show":
				// no reply is expected, so nothing is pending
				List<Channel> targets = new ArrayList<>();
				JsonArray named = data.get("clients") instanceof JsonArray ? data.getAsJsonArray("clients") : new JsonArray();
				for (Map.Entry<Channel, Client> entry : clients.entrySet()) {
					if (entry.getKey() != from && (isIde(from)
							? named.isEmpty() || named.contains(new JsonPrimitive(entry.getValue().identifier))
							: isIde(entry.getKey()))) {
						targets.add(entry.getKey());
					}
				}
				forward(targets, text);
				return;
			case "getContainedAnchors":
				if (string(data, "path").startsWith("/")) {
					data.addProperty("path", string(data, "path").substring(1));
					text = GSON.toJson(top);
				}
				forward(otherClients(from, true), text);
				pending.put(id, from);
				return;
			default:
				// only show and getContainedAnchors go to the IDE, which answers anything else with error 4
				forward(otherClients(from, false), text);
				pending.put(id, from);
				return;
		}
		send(from, id, message, "response", answer);
	}

	private List<Channel> otherClients(Channel from, boolean ide) {
		List<Channel> result = new ArrayList<>();
		for (Channel channel : clients.keySet()) {
			if (channel != from && isIde(channel) == ide) {
				result.add(channel);
			}
		}
		return result;
	}

	private static void forward(List<Channel> targets, String text) {
		for (Channel target : targets) {
			target.writeAndFlush(new TextWebSocketFrame(text));
		}
	}

	/** Error code 1 for an unknown code anchor; the IDE then sends createArtifact for it. */
	private static void sendUnknown(Channel to, String id, String message, String artifactID) {
		JsonObject error = new JsonObject();
		error.addProperty("code", 1);
		error.addProperty("message", "Unknown artifact " + artifactID);
		JsonObject errorMetaData = new JsonObject();
		errorMetaData.addProperty("artifactID", artifactID);
		error.add("metaData", errorMetaData);
		send(to, id, message, "error", error);
	}

	private static void send(Channel to, String id, String message, String type, JsonObject data) {
		JsonObject top = new JsonObject();
		top.addProperty("id", id);
		top.addProperty("message", message);
		top.addProperty("type", type);
		top.add("data", data);
		to.writeAndFlush(new TextWebSocketFrame(GSON.toJson(top)));
	}

	private boolean isIde(Channel channel) {
		Client client = clients.get(channel);
		return client != null && "ide".equals(client.clientType);
	}

	private String name(Channel channel) {
		Client client = clients.get(channel);
		return client == null ? String.valueOf(channel.remoteAddress()) : client.displayName;
	}

	private String uniqueName(String preferred) {
		String base = preferred.isEmpty() ? "client" : preferred;
		String name = base;
		for (int n = 2; isTaken(name); n++) {
			name = base + " (" + n + ")";
		}
		return name;
	}

	private boolean isTaken(String name) {
		return clients.values().stream().anyMatch(client -> client.displayName.equals(name));
	}

	/** The remote IP as the server sees it; "127.0.0.1" for any loopback address. */
	private static String ipAddress(Channel channel) {
		InetAddress address = ((InetSocketAddress) channel.remoteAddress()).getAddress();
		return address.isLoopbackAddress() ? "127.0.0.1" : address.getHostAddress();
	}

	/** The member as text; "" when it is missing or null. */
	private static String string(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element == null || element.isJsonNull() ? "" : element.getAsString();
	}
}

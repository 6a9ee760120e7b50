// Replacement for the sketch server (another program that cannot be had here): the HTTP endpoints.
package sketchserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The HTTP endpoints of PROTOCOL.md 8.5: sketch SVG get and put, sketch upload, and the /open/{id} and
 * /link/{id} pages that a browser tab opens.
 */
@ChannelHandler.Sharable
public class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	private static final String SVG_PATH = "/sketches/svg/";

	// The page of one sketch; it registers as a web view and loads the sketch of each show request (PROTOCOL.md 8.6).
	private static final String OPEN_PAGE = """
			<!DOCTYPE html>
			<html><head><meta charset="utf-8"><title>Sketch {ID}</title></head>
			<body><h3 id="title">{ID}</h3><img id="sketch" src="/sketches/svg/{ID}" alt="sketch" style="max-width:100%">
			<script>
			function uuid() {
			  return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
			    var r = Math.random() * 16 | 0; return (c == 'x' ? r : (r & 3 | 8)).toString(16); });
			}
			function load(id) {
			  document.getElementById('title').textContent = id;
			  document.getElementById('sketch').src = '/sketches/svg/' + id;
			}
			var ws = new WebSocket('ws://' + location.host + '/websocket');
			function send(message, data) {
			  ws.send(JSON.stringify({id: uuid(), message: message, type: 'request', data: data}));
			}
			ws.onopen = function () {
			  send('register', {clientType: 'webview', preferredDisplayName: 'Web view', protocolVersion: 1.0});
			};
			ws.onmessage = function (event) {
			  var frame = JSON.parse(event.data), data = frame.data || {}, id = data.artifactID || '';
			  if (frame.type == 'request' && frame.message == 'show') {
			    if (id.indexOf('m-') == 0) send('getArtifactMetaData', {artifactID: id});
			    else if (id.indexOf('s-') == 0) load(id);
			  } else if (frame.type == 'response' && frame.message == 'getArtifactMetaData' && data.metaData && data.metaData.parentID) {
			    load(data.metaData.parentID);
			  }
			};
			</script></body></html>
			""";

	private final Store store;

	public HttpHandler(Store store) {
		this.store = store;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws IOException {
		QueryStringDecoder uri = new QueryStringDecoder(request.uri());
		String path = uri.path().replaceAll("/{2,}", "/");
		HttpMethod method = request.method();
		FullHttpResponse response;
		if (path.startsWith(SVG_PATH) && method.equals(HttpMethod.GET)) {
			String svg = store.getSvg(path.substring(SVG_PATH.length()));
			response = svg == null ? response(HttpResponseStatus.NOT_FOUND, "No such sketch", "text/plain") : response(HttpResponseStatus.OK, svg, "image/svg+xml");
		} else if (path.startsWith(SVG_PATH) && (method.equals(HttpMethod.PUT) || method.equals(HttpMethod.POST))) {
			store.putSvg(path.substring(SVG_PATH.length()), request.content().toString(StandardCharsets.UTF_8));
			response = response(HttpResponseStatus.OK, "", "text/plain");
		} else if (path.equals("/sketches") && method.equals(HttpMethod.POST)) {
			response = upload(uri, ByteBufUtil.getBytes(request.content()));
		} else if (path.startsWith("/open/") && method.equals(HttpMethod.GET)) {
			response = response(HttpResponseStatus.OK, OPEN_PAGE.replace("{ID}", escape(sketchOf(path.substring(6)))), "text/html");
		} else if (path.startsWith("/link/") && method.equals(HttpMethod.GET)) {
			response = response(HttpResponseStatus.OK, linkPage(path.substring(6)), "text/html");
		} else {
			response = response(HttpResponseStatus.NOT_FOUND, "Not found", "text/plain");
		}
		boolean keepAlive = HttpUtil.isKeepAlive(request);
		HttpUtil.setKeepAlive(response, keepAlive);
		if (keepAlive) {
			ctx.writeAndFlush(response);
		} else {
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Stores an uploaded PNG or JPEG as a new sketch: an SVG with the image and an empty marker group,
	 * its metadata and, when artifactID is given, its link. The body of the answer is the new s- id.
	 */
	private FullHttpResponse upload(QueryStringDecoder uri, byte[] image) throws IOException {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
		if (read == null) {
			return response(HttpResponseStatus.BAD_REQUEST, "Not a PNG or JPEG image", "text/plain");
		}
		String id = "s-" + UUID.randomUUID();
		int width = read.getWidth();
		int height = read.getHeight();
		String mimeType = image[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
		store.putSvg(id, "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" id=\"" + id
				+ "\" width=\"" + width + "\" height=\"" + height + "\" viewBox=\"0 0 " + width + " " + height + "\">"
				+ "<image x=\"0\" y=\"0\" width=\"" + width + "\" height=\"" + height + "\" xlink:href=\"data:" + mimeType + ";base64,"
				+ Base64.getEncoder().encodeToString(image) + "\"/><g/></svg>");
		JsonObject metaData = new JsonObject();
		metaData.addProperty("title", parameter(uri, "title"));
		metaData.addProperty("authors", parameter(uri, "authors"));
		metaData.addProperty("annotation", parameter(uri, "annotation"));
		metaData.addProperty("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		store.putMetaData(id, metaData);
		if (!parameter(uri, "artifactID").isEmpty()) {
			store.putLink(parameter(uri, "artifactID"), id, false);
		}
		return response(HttpResponseStatus.OK, id, "text/plain");
	}

	/** The list of the artifacts linked to a code anchor, each sketch with a link to its page. */
	private String linkPage(String id) {
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Links of ")
				.append(escape(id)).append("</title></head>\n<body><h3>Artifacts linked to ").append(escape(id))
				.append(" ").append(escape(text(store.getMetaData(id), "path"))).append("</h3>\n<ul>\n");
		List<JsonObject> links = store.getLinkedArtifacts(id);
		for (JsonObject link : links) {
			String other = link.get("artifactID").getAsString();
			String sketch = sketchOf(other);
			page.append("<li>").append(sketch.startsWith("s-") ? "<a href=\"/open/" + escape(sketch) + "\">" + escape(other) + "</a>" : escape(other))
					.append(" ").append(escape(text(store.getMetaData(sketch), "title")))
					.append(link.get("deprecated").getAsBoolean() ? " (deprecated)" : "").append("</li>\n");
		}
		return page.append(links.isEmpty() ? "<li>No linked artifacts.</li>\n" : "").append("</ul></body></html>\n").toString();
	}

	/** The sketch of a marker (its parentID), else the id itself. */
	private String sketchOf(String id) {
		String parent = text(store.getMetaData(id), "parentID");
		return id.startsWith("m-") && !parent.isEmpty() ? parent : id;
	}

	private static String text(JsonObject object, String key) {
		JsonElement element = object == null ? null : object.get(key);
		return element == null || element.isJsonNull() ? "" : element.getAsString();
	}

	private static String parameter(QueryStringDecoder uri, String name) {
		List<String> values = uri.parameters().get(name);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static FullHttpResponse response(HttpResponseStatus status, String body, String contentType) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType + "; charset=UTF-8");
		HttpUtil.setContentLength(response, response.content().readableBytes());
		return response;
	}
}

// Replacement for the sketch server (another program that cannot be had here): start, stop and settings.
package sketchserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * A small netty HTTP server with the websocket endpoint /websocket (PROTOCOL.md 8). Run it with
 * the settings --port N (default 8080), --host ADDR (default localhost) and --log FILE (default
 * sketchserver.log in the working directory), or start and stop it in-process for tests.
 */
public class SketchServer {
	private static final int MAX_CONTENT = 64 * 1024 * 1024;

	private final String host;
	private final int port;
	private final Path logFile;
	private final Store store = new Store();
	private EventLoopGroup group;
	private Channel channel;

	public SketchServer(String host, int port) {
		this(host, port, Paths.get("sketchserver.log"));
	}

	public SketchServer(String host, int port, Path logFile) {
		this.host = host;
		this.port = port;
		this.logFile = logFile;
	}

	/** Binds the server and returns its port (a free one when the given port is 0). */
	public int start() throws InterruptedException {
		HttpHandler http = new HttpHandler(store);
		WebSocketRouter router = new WebSocketRouter(store, logFile);
		group = new NioEventLoopGroup();
		channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT),
								new WebSocketServerProtocolHandler("/websocket", null, false, MAX_CONTENT), http, router);
					}
				}).bind(host, port).sync().channel();
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public void stop() {
		channel.close().syncUninterruptibly();
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}

	/** The artifact metadata, links and SVGs held by the server. */
	public Store getStore() {
		return store;
	}

	public static void main(String[] args) throws InterruptedException {
		String host = "localhost";
		int port = 8080;
		Path logFile = Paths.get("sketchserver.log");
		for (int i = 0; i < args.length; i += 2) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--host" -> host = args[i + 1];
				case "--log" -> logFile = Paths.get(args[i + 1]);
				default -> throw new IllegalArgumentException("Unknown setting " + args[i] + " (use --port N, --host ADDR, --log FILE)");
			}
		}
		SketchServer server = new SketchServer(host, port, logFile);
		int bound = server.start();
		System.out.println("Sketch server replacement: http://" + host + ":" + bound + "/ , websocket ws://" + host + ":" + bound + "/websocket");
		server.channel.closeFuture().sync();
	}
}

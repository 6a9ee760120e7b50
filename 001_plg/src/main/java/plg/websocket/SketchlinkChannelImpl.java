/*
 * Opens a websocket client connection with netty, waits until the upgrade succeeds or fails, and
 * then writes text frames and closes on request. open() builds a pipeline of HTTP codec,
 * aggregator, websocket protocol handler and the inner FrameHandler. That handler, running on the
 * event loop, sets handshakeComplete, registers, flushes the project's send queue and completes
 * the promise that open() blocks on. The channel, the handshake flag and that promise are shared
 * between caller threads and the event loop. isOpen() needs both an active channel and a finished
 * handshake, so send() does nothing until open() has returned.
 */
package plg.websocket;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.Promise;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.slCurrentProjectSettings;
import plg.websocket.commands.builder.RegisterRequestBuilder;

/**
 * A netty websocket client connection to a sketchlink server. After the handshake it registers
 * with the server and sends the queued requests; every received text frame goes to the project's
 * commands manager.
 */
public class SketchlinkChannelImpl implements SketchlinkChannel {
    private static final Logger LOG = Logger.getInstance(SketchlinkChannelImpl.class);
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the largest frame payload the handshaker is told to
     * accept.
     */
    private static final int MAX_FRAME_SIZE = 10 * 1024 * 1024;

    @NotNull
    private final URI address;
    @NotNull
    private final String description;
    @NotNull
    private final Project project;
    /**
     * Set in open() before the connection completes; readers copy it into a local once, so a
     * concurrent change cannot fall between the null check and the use.
     */
    @Nullable
    private volatile Channel channel;
    @Nullable
    private EventLoopGroup group;
    // Frames may only be written after the upgrade to the websocket protocol.
    private volatile boolean handshakeComplete;
    // Done when the handshake has succeeded, or failed (no websocket there, or no answer in time).
    private final Promise<Void> handshake = GlobalEventExecutor.INSTANCE.newPromise();

    public SketchlinkChannelImpl(@NotNull URI address, @NotNull String description, @NotNull Project project) {
        this.address = address;
        this.description = description;
        this.project = project;
    }

    /**
     * Connects and returns once the websocket handshake is done. Connection and handshake errors
     * are thrown to the caller.
     */
    @Override
    public void open() throws Exception {
        // Each open() call creates its own event loop group, which is shut down when that
        // connection fails or ends.
        group = new NioEventLoopGroup();
        // Version 13, no subprotocol, extensions not allowed, no extra headers. The protocol
        // handler performs the HTTP upgrade and signals HANDSHAKE_COMPLETE to the handlers after
        // it.
        final WebSocketClientProtocolHandler protocolHandler = new WebSocketClientProtocolHandler(
                WebSocketClientHandshakerFactory.newHandshaker(address, WebSocketVersion.V13, null, false, new DefaultHttpHeaders(), MAX_FRAME_SIZE));
        // The bootstrap belongs to the project's channel manager and is configured here with this
        // connection's group and initializer.
        Bootstrap bootstrap = slWebsocketManager.getInstance(project).getChannelManager().getBootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // The order matters. The aggregator joins the upgrade response (at most 8192
                // bytes) into one full response for the handshaker, and FrameHandler comes last so
                // it only sees decoded frames.
                ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(8192), protocolHandler, new FrameHandler());
            }
        });
        // Only host and port are used to connect; the URI's path goes into the upgrade request
        // through the handshaker.
        ChannelFuture future = bootstrap.connect(address.getHost(), address.getPort());
        // Recorded before the connect finishes, so forceClosing can also close an attempt still in
        // progress.
        channel = future.channel();
        try {
            // A connection failure is thrown here. handshake.sync() then waits until FrameHandler
            // completes the promise on success, on an early disconnect or on an exception.
            future.sync();
            handshake.sync();
        } catch (Exception e) {
            // A failed open() shuts down its own event loop before the error reaches the caller.
            group.shutdownGracefully();
            throw e;
        }
    }

    @Nullable
    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public boolean send(@NotNull String message) {
        Channel ch = channel;
        // Nothing is buffered here: before the handshake or after a disconnect the message is
        // dropped and false is returned.
        if (!isOpen() || ch == null) {
            return false;
        }
        // The write is asynchronous, so true means the frame was handed to netty, not that it
        // arrived.
        ch.writeAndFlush(new TextWebSocketFrame(message));
        return true;
    }

    @Nullable
    @Override
    public ChannelManager getManager() {
        return slWebsocketManager.getInstance(project).getChannelManager();
    }

    @Override
    public void requestClosing(int statusCode, @Nullable String reasonText) {
        Channel ch = channel;
        // Only the close frame is sent; the socket itself is not closed here.
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(new CloseWebSocketFrame(statusCode, reasonText));
        }
    }

    @Override
    public void forceClosing(int statusCode, @Nullable String reasonText) {
        Channel ch = channel;
        if (ch != null) {
            // The close frame is written and the channel closed at once, without waiting for the
            // server's reply.
            requestClosing(statusCode, reasonText);
            ch.close();
        }
        if (group != null) {
            group.shutdownGracefully();
        }
    }

    @Override
    public boolean isOpen() {
        Channel ch = channel;
        return ch != null && ch.isActive() && handshakeComplete;
    }

    @NotNull
    @Override
    public String getName() {
        return description;
    }

    @Override
    public boolean isConnectedTo(@NotNull URI server) {
        return isOpen() && address.equals(server);
    }

    @Override
    public boolean isConnectedTo(@NotNull String server) {
        try {
            // A string that does not parse as a URI counts as not connected instead of throwing.
            return isConnectedTo(new URI(server));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @NotNull
    @Override
    public URI getEndpointUri() {
        return address;
    }

    /**
     * Host and port of the websocket, with no path: callers append their own path.
     */
    @Nullable
    @Override
    public URL getEndpointAsHTTP() {
        try {
            return new URL("http", address.getHost(), address.getPort(), "");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @NotNull
    @Override
    public String getMyName() {
        return slCurrentProjectSettings.getInstance(project).getClientName();
    }

    /**
     * It only receives TextWebSocketFrame; SimpleChannelInboundHandler releases the frame after
     * channelRead0, so its text must be read within that call.
     */
    private class FrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                // Set before the register request and the flush, so isOpen() is already true while
                // they write.
                handshakeComplete = true;
                // Registering first: its response starts the lookup of the known anchors.
                new RegisterRequestBuilder(getMyName()).send(project, ctx.channel());
                slWebsocketManager.getInstance(project).getSendQueue().flush();
                // open() is released only after registration and the flush have been started.
                handshake.trySuccess(null);
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            try {
                // An IllegalArgumentException from the command is logged and the connection stays
                // open; other exceptions go on to exceptionCaught.
                slWebsocketManager.getInstance(project).getCommandsManager().executeCommand(frame.text(), ctx.channel());
            } catch (IllegalArgumentException e) {
                LOG.warn(e);
            }
        }

        /**
         * However the connection ends, its threads are released.
         */
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // tryFailure has no effect once the handshake has succeeded, so it only wakes open()
            // when the connection drops before the upgrade.
            handshakeComplete = false;
            handshake.tryFailure(new ConnectException("No websocket answer from " + address));
            if (group != null) {
                group.shutdownGracefully();
            }
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            handshake.tryFailure(cause);
            LOG.warn(cause);
            // Closing makes the channel inactive, so channelInactive then releases the event loop
            // group.
            ctx.close();
        }
    }
}

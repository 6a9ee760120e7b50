package plg.websocket;

import io.netty.channel.Channel;

import java.net.URI;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One websocket connection as seen by the plugin, with a display name and an endpoint.
 */
public interface SketchlinkChannel {

    /**
     * May be null. Passing a null channel to RunCmdStub.sendRequest or sendResponse makes it
     * broadcast to the project instead.
     */
    @Nullable
    Channel getChannel();

    boolean send(@NotNull String message);

    @Nullable
    ChannelManager getManager();

    /**
     * Safely requests a close at the websocket.
     * This is an exchange of CloseFrames.
     */
    void requestClosing(int statusCode, @Nullable String reasonText);

    /**
     * This method is to be used to be sure to free openedConnection.
     * This method doesn't wait for a close handshake.
     */
    void forceClosing(int statusCode, @Nullable String reasonText);

    /**
     * RunCmdStub separately checks the Netty channel's own isOpen().
     */
    boolean isOpen();

    /**
     * The user readable name, for identifying a channel on user windows.
     *
     * @return The Name.
     */
    @NotNull
    String getName();

    /**
     * Checks if our connection is to the supplied serverUri.
     *
     * @return True if we are connected to server.
     */
    boolean isConnectedTo(@NotNull URI server);

    /**
     * Checks if our connection is to the supplied serverUri.
     *
     * @return True if we are connected to server.
     */
    boolean isConnectedTo(@NotNull String server);

    /**
     * Gets the connection's uri.
     *
     * @return The uri.
     */
    @NotNull
    URI getEndpointUri();

    /**
     * Gets the endpoint as HTTP if usable.
     *
     * @return The endpoint if OK, otherwise null.
     */
    @Nullable
    URL getEndpointAsHTTP();

    /**
     * The Name this channel wants to have (either local or remote).
     * This may be different from the gui getName().
     *
     * @return The identifier.
     */
    @NotNull
    String getMyName();

    /**
     * Declares a bare Exception, so callers must catch broadly.
     */
    void open() throws Exception;

}

package plg.websocket;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager managing the {@link SketchlinkChannel}
 */
public abstract class ChannelManager {

    /**
     * Default port:
     * <i>8080</i>
     */
    public static final int DEFAULT_PORT = 8080;

    /**
     * Default group name of the group containing all channels it is broadcasted to:<br>
     * <i>default</i>
     * @see #getDefaultGroup()
     * @see #broadcastText(String, String...)
     */
    @NonNls
    public static final String DEFAULT_GROUP = "default";


    /**
     * Method to broadcast messages to a specific group or (if no group is given) to every connection (not recommended)
     * @param data Textual information
     * @param descriptions Group names to whom it should be broadcasted. If no names are given, it will be broadcasted to all connections! ({@link #getAllChannels()})
     */
    public abstract void broadcastText(@NotNull String data, String... descriptions);

    /**
     * Returns the {@link ChannelGroup} belonging to the given name.
     * @param groupname The name of the desired {@link ChannelGroup}
     * @return The corresponding {@link ChannelGroup}
     */
    public abstract @NotNull ChannelGroup getChannelGroup(@NotNull String groupname);

    /**
     * Removes a {@link ChannelGroup} and removes all {@link plg.websocket.SketchlinkChannel channels} included in it from it. The {@link SketchlinkChannel} will <b>NOT</b>, however, be removed from this manager even
     * if the given group is the only one containing this {@link SketchlinkChannel}. Remember to use {@link #close(SketchlinkChannel, int, String)} if you want to dispose of a {@link SketchlinkChannel}
     * @param groupname The name of the desired {@link ChannelGroup}
     */
    public abstract void removeChannelGroup(@NotNull String groupname);

    /**
     * Returns the {@link SketchlinkChannel} belonging to the given Netty {@link Channel}
     * @param channel The Netty {@link Channel}, for which the {@link SketchlinkChannel} is wanted
     * @return Return the {@link SketchlinkChannel} belonging to the given Netty {@link Channel}
     */
    public abstract @Nullable SketchlinkChannel getSketchlinkChannel(@NotNull Channel channel);
    /**
     * Returns the default {@link ChannelGroup} used for managing Connections.
     * @return the default {@link ChannelGroup}
     */
    public abstract @NotNull ChannelGroup getDefaultGroup();

    /**
     * Returns all {@link ChannelGroup groups} existant so far
     * @return A {@link Collection} (<b>NOT</b> a set) of all existant {@link ChannelGroup groups}
     */
    public abstract @NotNull Collection<ChannelGroup> getChannelGroups();

    /**
     * Adds a {@link SketchlinkChannel} to a {@link ChannelGroup} for later reference.
     * @param channel The {@link SketchlinkChannel channel} that should be added to the {@link ChannelGroup} with given name
     * @param groupname name of the {@link ChannelGroup} the given {@link SketchlinkChannel} shall be assigned to
     */
    public abstract void addChannelToGroup(@NotNull SketchlinkChannel channel, @NotNull String groupname);

    /**
     * Removes a {@link SketchlinkChannel} from a {@link ChannelGroup}.
     * @param channel The {@link SketchlinkChannel channel} that should be removed from the {@link ChannelGroup} with given name
     * @param groupname name of the {@link ChannelGroup} the given {@link SketchlinkChannel} shall be removed from
     */
    public abstract void removeChannelFromGroup(@NotNull SketchlinkChannel channel, @NotNull String groupname);

    /**
     * Sends a requests disconnect frame to each {@link Channel} managed by this
     * @param statuscode Flag / statuscode for the connection partner indicating of why the disconnect is requested
     * @param reason reason for why this disconnect is requested
     */
    public abstract void broadcastDisconnectRequest(int statuscode, @Nullable String reason);

    /**
     * Close all connections managed by this {@link ChannelManager}
     * @param statuscode Flag / statuscode indicating why this {@link Channel} shall be closed
     * @param reason reason for why this {@link Channel} shall be closed
     */
    public abstract void closeAll(int statuscode, @Nullable String reason);

    /**
     * Close <b>ONLY</b> the given netty {@link Channel} with the given status code and reason <b>as well as</b> the accompanied {@link SketchlinkChannel}, if there is any.<br>
     * If there was no {@link SketchlinkChannel} to the given {@link Channel}, then this will close the given netty {@link Channel} and dispose of it.
     * Otherwise, the disposal will be done as well as part of {@link #close(SketchlinkChannel, int, String)}.
     * @param channel the {@link Channel} to be closed
     * @param statuscode the code that indicating why this {@link Channel} should be closed
     * @param reason the textual reason for the closing
     */
    public abstract void close(@NotNull Channel channel, int statuscode, @Nullable String reason);

    /**
     * Close <b>ONLY</b> the given netty {@link Channel} with the given status code and reason as well as the accompanied {@link plg.websocket.SketchlinkChannel} and remove it from this manager.<br>
     * To force a close, use {@link SketchlinkChannel#forceClosing(int, String)}
     * @param channel the {@link SketchlinkChannel} to be closed
     * @param statuscode when a close frame is sent, one flag indicating the reason for the disconnect is included. Use this to get this flag.
     * @param reason the textual reason for the closing
     */
    public abstract void close(@NotNull SketchlinkChannel channel, int statuscode, @Nullable String reason);

    /**
     * Same as {@link #close(Channel, int, String)} as a convenient method
     * @param channel {@link Channel} to be closed
     */
    public abstract void close(@NotNull Channel channel);


    /**
     * Creates a new {@link SketchlinkChannel} and connects to a slEXT Websocket Server with given URI. The {@link SketchlinkChannel} will be kept internally as well
     * @param uri the URI to establish the connection to.
     * @param description describes the purpose / use case of the connection for later
     * @return The {@link SketchlinkChannel} that is used for this connection
     */
    public abstract SketchlinkChannel createChannel(@NotNull URI uri, @NotNull String description);

    /**
     * Returns all {@link SketchlinkChannel}s which were given the same description by {@link #createChannel(URI, String)}}.
     * @param description The description of the requested {@link SketchlinkChannel}
     * @return The {@link SketchlinkChannel}s with given description. May be empty
     */
    public abstract @NotNull List<SketchlinkChannel> getChannelByDescription(@NotNull String description);

    /**
     * Returns all channels to a specific URI or described endpoint
     * @param endpoint Endpoint of the {@link SketchlinkChannel}
     * @return Internally checked {@link ChannelManager} for fitting {@link SketchlinkChannel} to given endpoint
     */
    public abstract @NotNull List<SketchlinkChannel> getSketchlinkChannelByTarget(@NotNull URI endpoint);

    /**
     * Gives out a List with every connection handled by this Manager. List may be empty.
     * @return Every connection managed by this Manager.
     */
    public abstract @NotNull List<SketchlinkChannel> getAllChannels();

    /**
     * Get a {@link Bootstrap}
     * @return a {@link Bootstrap}
     */
    protected abstract @NotNull Bootstrap getBootstrap();

    /**
     * Adds a {@link SketchlinkChannel} to the default group
     * @param channel {@link SketchlinkChannel} to be added
     * @see #getDefaultGroup()
     * @see #addChannelToGroup(SketchlinkChannel, String)
     */
    public abstract void addChannelToDefaultGroup(@NotNull SketchlinkChannel channel);

    /**
     * Connect to default
     * @throws URISyntaxException if the configured server address is no valid URI
     */
    public abstract void connectToDefault() throws URISyntaxException;

}

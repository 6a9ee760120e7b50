package plg.websocket;

import com.intellij.openapi.project.Project;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.SLConfigForm;
import plg.slApplicationState;
import plg.slProjectComp;

/**
 * Manager holding every connection (ie. {@link plg.websocket.SketchlinkChannel SketchlinkChannels}) and providing every necessary method for them
 */
public class ChannelManagerImpl extends ChannelManager {

    /**
     * The {@link slWebsocketManager Manager} of this {@link ChannelManager} Instance
     */
    @NotNull private final slWebsocketManager myManager;

    /**
     * All managed {@link SketchlinkChannel}s in this {@link com.intellij.openapi.project.Project} context
     */
    private final Set<SketchlinkChannel> myChannels = new HashSet<>();

    /**
     * All managed {@link ChannelGroup}s in this {@link com.intellij.openapi.project.Project} context
     */
    private final Map<String, ChannelGroup> myGroups = new HashMap<>();

    /**
     * Create a Manager Instance<br>
     * There must be only one per {@link com.intellij.openapi.project.Project}
     *
     *
     * @param manager the main {@link slWebsocketManager} of this Manager
     */
    public ChannelManagerImpl(@NotNull slWebsocketManager manager) {
        super();
        this.myManager = manager;
    }

    /**
     * Returns the {@link ChannelGroup} belonging to the given name.
     *
     * @param groupname The name of the wished {@link ChannelGroup}
     * @return The to-the-groupname corresponding {@link ChannelGroup}
     * @see #myGroups
     */
    @Override public @NotNull ChannelGroup getChannelGroup(@NotNull String groupname) {
        // Groups are created lazily, so any name yields a group and this never returns null.
        // Callers that only look up or remove from a group still register an empty group under
        // that name.
        ChannelGroup result = myGroups.get(groupname);
        if (result == null) {
            result = new DefaultChannelGroup(groupname, GlobalEventExecutor.INSTANCE);
            myGroups.put(groupname, result);
        }
        return result;
    }

    /**
     * Removes a {@link ChannelGroup} and removes all {@link plg.websocket.SketchlinkChannel channels} included in it from it. The {@link SketchlinkChannel} will <b>NOT</b>, however, be removed from this manager even
     * if the given group is the only one containing this {@link SketchlinkChannel}. Remember to use {@link #close(SketchlinkChannel, int, String)} if you want to dispose of a {@link SketchlinkChannel}
     *
     * @param groupname The name of the wished {@link ChannelGroup}
     * @see #myGroups
     */
    @Override public void removeChannelGroup(@NotNull String groupname) {
        // Clearing empties the netty group, but the channels stay in myChannels and remain
        // managed.
        if (myGroups.get(groupname) != null) {
            myGroups.get(groupname).clear();
        }
        myGroups.remove(groupname);
    }

    /**
     * Broadcasts a Text to a group of connections
     *
     * @param data         Textual information (hopefully JSON)
     * @param descriptions Group names to whom it should be broadcasted. If null, it will broadcast to ALL connections! ({@link ChannelManagerImpl#getAllChannels()})
     */
    @Override public void broadcastText(@NotNull String data, @Nullable String... descriptions) {
        // With no managed channels nothing is sent, even to named groups that still hold netty
        // channels.
        if (myChannels.isEmpty()) {
            return;
        }
        // A null or empty name list goes through SketchlinkChannel.send for every managed channel.
        // The group path below writes frames straight to the netty channels instead.
        if ((descriptions == null) || (descriptions.length <= 0)) {
            for (SketchlinkChannel ch : myChannels) {
                ch.send(data);
            }
        } else {
            // A set is used so a channel that is in several requested groups gets the message
            // once. For example, a channel in "a" and "b" with names {"a","b"} receives one frame.
            Set<Channel> channels = new HashSet<>(myChannels.size()); //channel set, to avoid sending a message more then once.
            //collect every channel in a group
            for (ChannelGroup group : myGroups.values()) {
                for (String desc : descriptions) {
                    // Null names and names without an existing group are skipped, and unlike
                    // getChannelGroup no group is created for them.
                    if ((desc != null) && desc.equals(group.name())) {
                        Collections.addAll(channels, group.toArray(new Channel[group.size()]));
                    }
                }
            }
            //send message
            Iterator<Channel> iter = channels.iterator();
            while (iter.hasNext()) {
                iter.next().writeAndFlush(new TextWebSocketFrame(data));
            }

        }
    }

    /**
     * @return this Manager's main class
     */
    public @NotNull slWebsocketManager getManager() {
        return myManager;
    }

    /**
     * Close <b>ONLY</b> the given netty {@link io.netty.channel.Channel} <b>as well as</b> the accompanied {@link SketchlinkChannel}, using {@link #close(SketchlinkChannel, int, String)} if there is any.<br>
     * If there was no {@link SketchlinkChannel} belonging to the given {@link io.netty.channel.Channel}, then this channel will just directly close and write the close frame.
     * @param ch the {@link Channel} to be closed
     * @param reason the reason for this close request. May be null
     */
    @Override public void close(@NotNull Channel ch, int code, @NonNls @Nullable String reason) {
        SketchlinkChannel schannel = getSketchlinkChannel(ch);
        if (schannel != null) {
            close(schannel, code, reason);
        } else {
            // There is no SketchlinkChannel to update here, so the close frame is written and the
            // netty channel closed directly.
            ch.writeAndFlush(new CloseWebSocketFrame(code, reason));
            ch.close();
        }
    }

    /**
     * Close <b>ONLY</b> the given netty {@link io.netty.channel.Channel} <b>as well as</b> the accompanied {@link SketchlinkChannel}, if there is any
     * @param sketchlinkChannel the {@link SketchlinkChannel} to be closed
     * @param code when a {@link CloseWebSocketFrame} is sent, one flag indicating the reason for the request is included. Use this to get this flag.
     * @param reason the reason for this close request. May be null
     */
    @Override public void close(@NotNull SketchlinkChannel sketchlinkChannel, int code, @Nullable String reason) {
        // The channel is removed before closing is requested. From then on lookups and broadcasts
        // no longer find it, even while the close is still pending.
        removeChannel(sketchlinkChannel);
        sketchlinkChannel.requestClosing(code, reason);
    }

    @Override public void close(@NotNull Channel channel) {
        // 1000 is the WebSocket normal-closure status code.
        close(channel, 1000, "No reason given");
    }

    /**
     * Creates a new {@link SketchlinkChannel} and connect to the given URI. The {@link SketchlinkChannel} will be kept internally as well
     *
     * @param address     The URI to establish the connection to.
     * @param description Describes the purpose / use case of the connection
     * @return The {@link SketchlinkChannel} that is used for this connection
     * @see #closeAll(int, String)
     * @see #broadcastText(String, String...)
     * @see #close(SketchlinkChannel, int, String)
     */
    @Override public @NotNull SketchlinkChannel createChannel( @NotNull URI address, @NotNull String description) {
        Project project = myManager.getProject();
        // This fails before any channel or thread is created.
        if (project.isDisposed()) {
            throw new InvalidParameterException("Tried to create a channel for a disposed Project");
        }

        final SketchlinkChannel result = new SketchlinkChannelImpl(address, description, project);
        // open() runs on its own thread so the caller does not block. The returned channel may not
        // be connected yet, and open failures appear only as a message to the user.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    result.open();
                } catch (Exception e) { //Could occur several different exception, if the URI cannot be then reached to.
                   //But we care about that message, and thus catch everything
                    SLConfigForm.showInvalidServerMessage(e.getMessage()!=null? e.getMessage(): slApplicationState.RESOURCE_BUNDLE.getString(
                        "channelmanager.invalidserver.no.further.description"), getManager().getProject());
                }
            }
        }, "Sketchlink_WebsocketClient " + address.toString());
        // The channel is registered before opening and stays in myChannels even if open fails,
        // until it is closed.
        myChannels.add(result);
        // As a daemon, the connecting thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return result;
    }

    /**
     * Returns all {@link SketchlinkChannel}s with given description.
     * @param description The description of the wished {@link SketchlinkChannel}
     * @return The list of every {@link SketchlinkChannel} with given description. There may be only a few elements, or even none at all (if none has been registered so far).
     */
    @Override public @NotNull List<SketchlinkChannel> getChannelByDescription(@NotNull String description) {
        List<SketchlinkChannel> result_list = new ArrayList<>(myChannels.size()); //Should be more than big enough
        for (SketchlinkChannel channel : getAllChannels()) {
            // The description is compared with getName(); connectToDefault relies on this with
            // "Default".
            if (channel.getName().equals(description)) {
                result_list.add(channel);
            }
        }
        return result_list;
    }

    /**
     * Returns all {@link Channel}s to a specific endpoint. As with {@link #getChannelByDescription(String)}, there may be several {@link Channel}s to one endpoint.
     * @param endpoint Endpoint of the {@link SketchlinkChannel}.
     * @return List of every {@link Channel} to given endpoint. There may be only a few elements, or even none at all (if none has been registered so far).
     */
    @Override public @NotNull List<SketchlinkChannel> getSketchlinkChannelByTarget(@NotNull URI endpoint) {
        List<SketchlinkChannel> result_list = new ArrayList<>(myChannels.size()); //Should be more than big enough
        for (SketchlinkChannel channel : getAllChannels()) {
            // URIs must be equal exactly, so addresses that differ only by a trailing slash or an
            // explicit port do not match.
            if (channel.getEndpointUri().equals(endpoint)) {
                result_list.add(channel);
            }
        }
        return result_list;
    }

    /**
     * Gives out a {@link List} with every connection handled by this manager. List may be empty.
     * The returned list is a copy.
     * @return Every connection managed by this.
     */
    @Override public @NotNull List<SketchlinkChannel> getAllChannels() {
        // The copy lets callers close channels while iterating, since close removes entries from
        // myChannels.
        Iterator<SketchlinkChannel> iter = myChannels.iterator();
        List<SketchlinkChannel> result = new ArrayList<>(myChannels.size());
        while (iter.hasNext()) {
            result.add(iter.next());
        }
        return result;
    }

    /**
     * Return the {@link SketchlinkChannel} belonging to the given netty {@link Channel}
     * @see #getAllChannels()
     * @param ch The netty {@link Channel}, for which the {@link SketchlinkChannel} is wanted
     * @return Return the {@link SketchlinkChannel} belonging to the given netty {@link Channel}
     */
    @Override public @Nullable SketchlinkChannel getSketchlinkChannel(@NotNull Channel ch) {
        for (SketchlinkChannel slchan : getAllChannels()) {
            // A channel whose netty channel is still null never matches.
            if (ch.equals(slchan.getChannel())) {
                return slchan;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected @NotNull Bootstrap getBootstrap() {
        // Every call returns a fresh, unconfigured Bootstrap.
        return new Bootstrap();
    }

    /**
     * Closes all connections handled by this manager with given code and textual info the other connection partner.
     * @param code when a {@link CloseWebSocketFrame} is sent, one flag indicating the reason for the request is included. Use this to get this flag.
     * @param reason the reason for this close request. May be null
     */
    @Override public void closeAll(int code, @Nullable String reason) {
        // This iterates myChannels directly and removes nothing here, so the channels stay
        // registered.
        for (SketchlinkChannel ch: myChannels) {
            ch.forceClosing(code, reason);
        }
    }

    /**
     * Adds a {@link SketchlinkChannel} to a {@link ChannelGroup} for later reference.
     * If the {@link ChannelGroup group} is not existent so far, it will be created
     *
     * @param channel   The {@link SketchlinkChannel channel) that should be added to the {@link ChannelGroup} with given name
     * @param groupname name of the {@link ChannelGroup} the given {@link SketchlinkChannel} shall be assigned to
     */
    @Override public void addChannelToGroup(@NotNull SketchlinkChannel channel, @NotNull String groupname) {
        ChannelGroup group = getChannelGroup(groupname);
        // A channel added to a group also becomes managed if it was not before.
        group.add(channel.getChannel());
        if (!myChannels.contains(channel)) {
            myChannels.add(channel);
        }
    }



    /**
     * Removes a {@link SketchlinkChannel} from a {@link ChannelGroup}.
     *
     * @param channel   The {@link SketchlinkChannel channel) that should be removed from the {@link ChannelGroup} with given name
     * @param groupname name of the {@link ChannelGroup} the given {@link SketchlinkChannel} shall be removed from
     * @see #myGroups
     */
    @Override public void removeChannelFromGroup(@NotNull SketchlinkChannel channel, @NotNull String groupname) {
        // Only group membership changes; the channel stays in myChannels.
        getChannelGroup(groupname).remove(channel.getChannel());
    }

    /**
     * Remove / Dispose of a channel<br>
     * Will be removed from {@link #myChannels} and every {@link ChannelGroup} registered with it.<br>
     * This will <b>NOT</b> close or stop this connection.
     * @see #myChannels
     */
    private void removeChannel(@NotNull SketchlinkChannel sketchlinkChannel) {
        myChannels.remove(sketchlinkChannel);
        for (ChannelGroup group : myGroups.values()) {
            // A channel without a netty channel is only removed from myChannels.
            Channel nettyChan = sketchlinkChannel.getChannel();
            if (nettyChan == null) {
                continue;
            }
            group.remove(nettyChan);
        }
    }

    /**
     * Adds a {@link SketchlinkChannel} to the default group, unless it is already contained in it.
     * @param channel SketchlinkChannel to be added
     */
    @Override public void addChannelToDefaultGroup(@NotNull SketchlinkChannel channel) {
        if (getDefaultGroup().contains(channel.getChannel())) {
            return;
        }
        getDefaultGroup().add(channel.getChannel());
    }

    /**
     * @return the default {@link ChannelGroup}
     */
    @Override public @NotNull ChannelGroup getDefaultGroup() {
        return getChannelGroup(DEFAULT_GROUP);
    }

    /**
     * {@inheritDoc}
     */
    @Override public @NotNull Collection<ChannelGroup> getChannelGroups() {
        // This is the live value view of myGroups, not a copy, so groups created later appear in
        // it.
        return myGroups.values();
    }

    /**
     * Sends a requests disconnect frame to each {@link Channel} managed by this
     * @param code statuscode indicating why the disconnect is requested
     * @param reason reason for the disconnect request. May be null
     */
    @Override public void broadcastDisconnectRequest(int code, @Nullable String reason) {
        // Unlike close, this leaves every channel registered in the manager.
        for (SketchlinkChannel ch : getAllChannels()) {
            ch.requestClosing(code, reason);
        }
    }

    /**
     * Reconnect to slEXT sever stored in settings
     * this first searches for and closes every {@link SketchlinkChannel} with a Default description and then creates a new {@link SketchlinkChannel}
     * @see #createChannel(URI, String)
     */
    @Override public void connectToDefault() throws URISyntaxException {
        String location = slProjectComp.getInstance(myManager.getProject()).getServerURL();
        location = location.replaceFirst("[\\w\\d]*://", "ws://");
        if (!location.startsWith("ws://")) {
            location = "ws://" + location;
        }
        if (!location.endsWith("/")) {
            location += "/";
        }
        URI uri = new URI(location + "websocket");
        if (uri.getPort() <= 0) { //no port given, use the default port
            uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), DEFAULT_PORT, uri.getPath(), uri.getQuery(), uri.getFragment());
        }
        // Old default channels are closed and unregistered first, so afterwards only the new
        // channel carries the "Default" description.
        for (SketchlinkChannel channel : getChannelByDescription("Default")){
            close(channel, 1000, "Reconnecting to (possible) new Server");
        }
        createChannel(uri, "Default");
    }
}

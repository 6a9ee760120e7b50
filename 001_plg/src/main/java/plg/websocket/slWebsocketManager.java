package plg.websocket;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;

import plg.SLConfigForm;
import plg.sketchlinks.SketchlinkManager;
import plg.websocket.commands.builder.LoggingRequestBuilder;

/**
 * Manager for establishing and closing WebSocket communication.
 * The manager is able to work with multiple sockets /channels to sketchlink servers
 * The manager also contains the send queue for buffering commands/sketchlinks while no connection is available
 */
public abstract class slWebsocketManager {
    @NotNull
    private final Project project;
    @NotNull
    private final SendQueue queue;

    /**
     * The queue is given this manager before project is assigned, so getProject() still returns
     * null during SendQueue construction.
     */
    public slWebsocketManager(@NotNull final Project project) {
        queue = new SendQueue(this);
        this.project = project;
    }

    /**
     * Retrieves the service of this class for a given Project
     *
     * @param project project for which this service is retrieved
     * @return service for the given project
     */
    @NotNull
    public static slWebsocketManager getInstance(@NotNull final Project project) {
        // One instance per project, looked up from the platform's project services.
        return ServiceManager.getService(project, slWebsocketManager.class);
    }

    /**
     * Send the given text to all currently registered (open) channels
     *
     * @param textData text which will be send to all open channels
     * @param project  project for which the sketchlink manager works
     */
    public static void sendBroadcast(@NotNull final String textData, @NotNull final Project project) {
        getInstance(project).getChannelManager().broadcastText(textData);
    }

    @NotNull
    public SendQueue getSendQueue() {
        return queue;
    }

    /**
     * Returns if all updates (create[attached only] / update / delete) are send to the server
     *
     * @return if updates are send
     */
    public boolean isUpdateServerOnCreate() {
        return queue.isSendDirect();
    }

    /**
     * Set if all updates (create[attached only] / update / delete) will be send to the server directly
     *
     * @param sendUpdates send updates directly
     */
    public void setUpdateServerOnCreate(final boolean sendUpdates) {
        // Goes through the registered service, not this.queue; the two are the same queue only
        // when this object is the registered instance.
        getInstance(project).getSendQueue().setSendDirect(sendUpdates);
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    public abstract boolean isConnected();

    @NotNull
    public abstract ChannelManager getChannelManager();

    @NotNull
    public abstract CommandsManager getCommandsManager();

    /**
     * Start WebSocket connection process.
     * It will check if settings valid.
     */
    public void connect() {
        // Already connected: returns at once, so a repeated call does not connect again.
        if (getInstance(project).isConnected())
            return;
        try {
            getInstance(project).getChannelManager().connectToDefault();
        } catch (URISyntaxException e) {
            // An invalid server URI is shown to the user instead of being thrown; no connection is
            // made.
            SLConfigForm.showInvalidServerMessage(e.getMessage(), project);
        }
    }

    /**
     * Disconnect all web-socket connections
     */
    public void disconnect() {
        if (!getInstance(project).isConnected())
            return;
        // Logging and the metadata update run before the channels close, while the connection is
        // still open.
        new LoggingRequestBuilder("Websocket disconnect;" + project.getName()).send(project);
        SketchlinkManager.getInstance(project).updateServerMetaDataOnLocalData();
        // 1000 is the WebSocket normal-closure code.
        getInstance(project).getChannelManager().closeAll(1000, "User invoked disconnection");
    }

    /**
     * Toggle the WebSocket connection state.
     * If currently disconnected create new web-socket connections
     * If currently connected close all web-socket connections
     *
     * @param connect_not_toggle set to true when only allowed to create new connection, set to false when allowed to toggle
     */
    public void toggleWebsocketConnection(boolean connect_not_toggle) {
        // With connect_not_toggle true this never disconnects; connect() returns early if a
        // channel is already open.
        if (getInstance(project).isConnected() && !connect_not_toggle) {
            disconnect();
        } else {
            connect();
        }
    }


}

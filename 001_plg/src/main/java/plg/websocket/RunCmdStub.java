package plg.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.tools.slGuiTools;
import plg.websocket.commands.builder.ChangeArtifactMetaDataRequestBuilder;
import plg.websocket.commands.parameter.ErrorParameter;

/**
 * A stub but abstract implementation for use with inbound commands.
 * This manages the execution flow as specified by the Websocket API. {@link #executeCmd(CommandTopParameterReceive, Channel, String)} will do all tasks
 * required for responding to inbound commands, like marshalling and replying an appropriate error if the command is not implemented.
 * The types returned by {@link #getRequestWrapClass()} and {@link #getResponseWrapClass()} <b>must</b> implement {@link plg.websocket.PayloadWithData}.
 * If not, only a notification is shown.
 */
public abstract class RunCmdStub<T extends Payload, V extends Payload> implements RunCmd {

    private final Logger LOG = Logger.getInstance(RunCmdStub.class);
    private final Gson myGson = new GsonBuilder().serializeNulls().create();
    /**
     * Ids of outstanding outbound requests. Inbound responses and errors whose id is absent here
     * are dropped. Entries are removed on reply, response or error.
     */
    private final Map<UUID, CommandTopParameter> myRequestHistory = new ConcurrentHashMap<>();
    /**
     * Set only by init(), so it is null until the command is registered, despite getManager()'s
     * annotation.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private CommandsManager manager;

    @Override
    public void init(@NotNull CommandsManager manager) {
        this.manager = manager;
    }

    @NotNull
    public CommandsManager getManager() {
        return manager;
    }

    @Override
    @NotNull
    @NonNls
    public abstract String getCommandIdentifier();


    /**
     * Handles an inbound request. Unless overridden, replies with a "Command not available" error.
     *
     * @param params         The unmarshalled request data.
     * @param myRequestUUID  The UUID of the received request.
     * @param inboundChannel The Channel the request was received on.
     */
    public void request(@NotNull T params, @NotNull UUID myRequestUUID, @NotNull Channel inboundChannel) {
        // Default reply is error code 4. sendError also clears any history entry for this id.
        ErrorParameter parameter = new ErrorParameter();
        parameter.code = 4;
        parameter.message = "Command not available";
        sendError(parameter, inboundChannel, myRequestUUID);
    }

    /**
     * See the request method, but applied to inbound responses.
     *
     * @param params         The unmarshalled response data.
     * @param myResponseUUID The UUID of the request this responds to.
     * @param inboundChannel The Channel the response was received on.
     */
    public void response(@NotNull V params, @NotNull UUID myResponseUUID, @NotNull Channel inboundChannel) {
        // Same default as request(): an error is sent back even for a response.
        ErrorParameter parameter = new ErrorParameter();
        parameter.code = 4;
        parameter.message = "Command not available";
        sendError(parameter, inboundChannel, myResponseUUID);
    }

    /**
     * Handles an inbound error. Known local artifacts get their meta data requeued, otherwise the error is shown to the user.
     */
    public void error(@NotNull ErrorParameter params, @NotNull UUID myRequestUUID, @Nullable Channel inboundChannel) {

        String artifactID = params.getArtifactID();
        LinkAnchor knownAnchor = null;
        // The lookup goes through the registries of open projects. If it yields null, the anchor
        // is never looked up and the dialog is shown.
        Project project = CommandsManager.getProjectForCommand(this);
        if (artifactID != null && project != null) {
            SketchlinkManager sketchlinkManager = SketchlinkManager.getInstance(project);
            knownAnchor = sketchlinkManager.getKnownAnchor(artifactID);
        }

        // Only local anchors are requeued: code 1 queues with false, code 2 with true. Any other
        // code on a local anchor is ignored without a dialog.
        if (artifactID != null && knownAnchor instanceof LocalLinkAnchor) {

            if (params.code == 1) {
                new ChangeArtifactMetaDataRequestBuilder(knownAnchor).queue(project, inboundChannel, false);
            } else if (params.code == 2) {
                new ChangeArtifactMetaDataRequestBuilder(knownAnchor).queue(project, inboundChannel, true);
            }
        } else {
            // Modal dialog with no parent; the calling thread blocks until it is dismissed.
            JOptionPane.showMessageDialog(null, "Received an error from the Server.\n\n" +
                    "ErrorCode: " + params.code + " Message: " + params.message + "\n" +
                    ((artifactID != null) ? ("Problematic artifactID: " + artifactID + " is not a locally known id.") : ""));
        }
    }

    /**
     * Sends the specified data via {@code channel}.
     * If {@code channel} is null or not open, a broadcast is sent instead.
     * The predeterminedReqId can be null.
     *
     * @param data               The data itself
     * @param channel            The channel to direct send to. Can be null.
     * @param predeterminedReqId This commands GUID for this run. If supplied, no new is being generated.
     */
    @Override
    public void sendRequest(@Nullable Payload data, @Nullable Channel channel, @Nullable UUID predeterminedReqId, boolean sendAsBroadCast) {
        CommandTopParameter topParameter = new CommandTopParameter(predeterminedReqId);
        topParameter.type = sendAsBroadCast ? "broadcast" : "request";
        topParameter.message = getCommandIdentifier();
        topParameter.data = data;
        // A null or closed channel means broadcasting to the project. sendAsBroadCast only sets
        // the frame type and never picks the route.
        if (channel == null || !channel.isOpen()) {
            Project project = CommandsManager.getProjectForCommand(this);
            if (project == null) {
                LOG.warn("Tried sending a request, but the supplied channel wasn't open and the Project couldn't be looked up: " + getCommandIdentifier());
                // Nothing is recorded in history when the send is abandoned, so no response can
                // match it.
                return;
            } else {
                // The id stored is the frame's id, which the peer must echo for the response to be
                // accepted.
                myRequestHistory.put(topParameter.id, topParameter);
                slWebsocketManager.sendBroadcast(topParameter.toString(), project);
            }
        } else {
            myRequestHistory.put(topParameter.id, topParameter);
            channel.writeAndFlush(new TextWebSocketFrame(topParameter.toString()));
        }
    }

    /**
     * Sends the specified data via {@code channel}.
     * If {@code channel} is null or not open, a broadcast is sent instead.
     *
     * @param data     The data itself
     * @param channel  The channel to direct send to. Can be null.
     * @param respTo   The GUID of the request this responds to.
     */
    @Override
    public void sendResponse(@NotNull Payload data, @Nullable Channel channel, @NotNull UUID respTo) {
        // The frame reuses the request's id so the peer can pair the response with it.
        CommandTopParameter topParameter = new CommandTopParameter(respTo);
        topParameter.type = "response";
        topParameter.message = getCommandIdentifier();
        topParameter.data = data;
        if (channel == null || !channel.isOpen()) {
            Project project = CommandsManager.getProjectForCommand(this);
            if (project == null) {
                LOG.error("Tried sending a response, but the supplied channel wasn't open and the Project couldn't be looked up " + topParameter.id + " " + getCommandIdentifier());
                return;
            } else {
                myRequestHistory.remove(respTo);
                slWebsocketManager.sendBroadcast(topParameter.toString(), project);
            }
        } else {
            myRequestHistory.remove(respTo);
            channel.writeAndFlush(new TextWebSocketFrame(topParameter.toString()));
        }
    }

    /**
     * No broadcast fallback here; the frame is written to channel even if it is closed.
     */
    public void sendError(@NotNull ErrorParameter parameter, @NotNull Channel channel, @NotNull UUID respTo) {

        CommandTopParameter topParameter = new CommandTopParameter(respTo);
        topParameter.type = "error";
        topParameter.message = getCommandIdentifier();
        topParameter.data = parameter;
        channel.writeAndFlush(new TextWebSocketFrame(topParameter.toString()));
        myRequestHistory.remove(respTo);
    }

    @Override
    public void executeCmd(@NotNull CommandTopParameterReceive params, @NotNull Channel inboundChannel, @NotNull String receivedCommand) {
        LOG.info("Stub executing: " + getCommandIdentifier() + " Type: " + params.type + " GUID:" + params.id + "\nParameter: " + receivedCommand);
        // Broadcasts are handled exactly like requests.
        if ("request".equals(params.type) || "broadcast".equals(params.type)) {
            Type wrapType = getRequestWrapClass();
            // The whole raw frame is parsed with the wrapper type, not just its data field.
            Object o = myGson.fromJson(receivedCommand, wrapType);
            if (o instanceof PayloadWithData) {
                //noinspection unchecked
                @SuppressWarnings("unchecked") T p = (T) ((PayloadWithData) o).getData();
                request(p, params.id, inboundChannel);
            } else {
                // The wrapper type does not implement PayloadWithData, so only a notification is
                // shown and nothing is sent back.
                slGuiTools.ShowNotificationAtBottom("Forgot to implement request changes in " + getCommandIdentifier(), manager.getProject());
            }
        } else if ("response".equals(params.type)) {
            Type wrapType = getResponseWrapClass();
            Object o = myGson.fromJson(receivedCommand, wrapType);

            // Parsing happens first. The history entry is removed before dispatch, so a second
            // response with the same id is dropped.
            if (myRequestHistory.remove(params.id) == null) {
                LOG.warn("Received a response to an unknown request! " + params.id + " " + params.message + " " + params.type);
                return;
            }

            // A response whose wrapper lacks PayloadWithData has already used up its history
            // entry.
            if (o instanceof PayloadWithData) {
                //noinspection unchecked
                @SuppressWarnings("unchecked") V p = (V) ((PayloadWithData) o).getData();
                response(p, params.id, inboundChannel);
            } else {
                slGuiTools.ShowNotificationAtBottom("Forgot to implement response changes in " + getCommandIdentifier(), manager.getProject());
            }
        } else if ("error".equals(params.type)) {
            if (myRequestHistory.remove(params.id) == null) {
                LOG.warn("Received an error to an unknown request! " + params.id + " " + params.message + " " + params.type);
                return;
            }

            // Errors use the fixed errorWrap shape, not getResponseWrapClass(). Frame types other
            // than the four handled are ignored without a log.
            errorWrap incParam = myGson.fromJson(receivedCommand, errorWrap.class);
            //noinspection ConstantConditions
            error(incParam.data, params.id, inboundChannel);
        }
    }

    /**
     * Must be the wrapper type of a full inbound frame and implement PayloadWithData yielding T; a
     * generic wrapper needs a parameterized Type.
     */
    public abstract Type getRequestWrapClass();

    public abstract Type getResponseWrapClass();

    /**
     * Used for detecting errors  which has the more extended ErrorParameter
     */
    @SuppressWarnings({"FieldMayBeFinal", "unused"})
    private class errorWrap {
        // Field names mirror the frame's top-level keys, which Gson maps by name.
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        @Nullable
        public ErrorParameter data = null;
    }
}

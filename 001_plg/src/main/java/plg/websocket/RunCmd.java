package plg.websocket;

import io.netty.channel.Channel;

import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the public API for a RunCmd.
 * It is recommended not to implement this directly and use the {@link plg.websocket.RunCmdStub} instead.
 */
public interface RunCmd {

    /**
     * Called by the {@link CommandsManager} when this RunCmd gets registered.
     *
     * @param manager The CommandsManager this RunCmd belongs to.
     */
    void init(@NotNull CommandsManager manager);

    /**
     * Called by the {@link CommandsManager} to execute this command once received.
     *
     * @param params          {@link CommandTopParameterReceive}
     * @param inboundChannel  Channel where the {@code params} were received.
     * @param receivedCommand The raw Data received in {@code inboundChannel}.
     */
    void executeCmd(@NotNull CommandTopParameterReceive params, @NotNull Channel inboundChannel, @NotNull String receivedCommand);

    /**
     * This is the identity which will get used to match inbound commands.
     *
     * @return The identifier for this RunCmd.
     */
    @NotNull
    @NonNls
    String getCommandIdentifier();

    /**
     * Marshalls {@code data} to goordinate with the websocket specification and sends this signed via {@code channel}.
     * If {@code channel} is null, a cross broadcast operation is performed instead.
     *
     * @param data               The data itself
     * @param channel            The channel to direct send to. Can be null.
     * @param predeterminedReqId This commands GUID for this run. If supplied, no new is being generated.
     */
    void sendRequest(@Nullable Payload data, @Nullable Channel channel, @Nullable UUID predeterminedReqId, boolean sendAsBroadCast);

    /**
     * Marshalls {@code data} to goordinate with the websocket specification and sends this signed via {@code channel}.
     * If {@code channel} is null, a cross broadcast operation is performed instead.
     *
     * @param data          The data itself
     * @param channel       The channel to direct send to. Can be null.
     * @param boundresponse The GUID of the payload which triggered this send run.
     */
    void sendResponse(@NotNull Payload data, @Nullable Channel channel, @NotNull UUID boundresponse);


}

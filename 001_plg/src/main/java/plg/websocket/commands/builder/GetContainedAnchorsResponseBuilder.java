/*
 * Gathers anchor IDs found under one path and sends them as the reply to a received request,
 * matched to it by that request's UUID. toString and both send methods copy the list into the
 * parameter at the moment they run, so IDs added later only appear on a later call. The
 * project-based send looks the command up by name and sends nothing when none is registered.
 */
package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.RunCmd;
import plg.websocket.commands.GetContainedAnchorsCMD;
import plg.websocket.commands.parameter.ContainedAnchorsResponseParameter;
import plg.websocket.slWebsocketManager;

/**
 * Builds the reply to "getContainedAnchors": the path asked for and the anchor IDs found in it.
 */
public class GetContainedAnchorsResponseBuilder implements slApiResponseBuilder {

    @NotNull
    private final ContainedAnchorsResponseParameter parameter;
    @NotNull
    private final List<String> anchorIDs = new ArrayList<>();

    public GetContainedAnchorsResponseBuilder(@NotNull String path) {
        parameter = new ContainedAnchorsResponseParameter();
        parameter.path = path;
    }

    public void addAll(@NotNull Collection<String> ids) {
        anchorIDs.addAll(ids);
    }

    @Override
    public String toString() {
        parameter.containedAnchors = anchorIDs.toArray(new String[0]);
        // serializeNulls keeps a null field in the JSON as, for example, "path":null.
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    /**
     * Sends the reply through the given command; an empty list is sent as well.
     */
    public void send(@NotNull RunCmd command, @Nullable Channel channel, @NotNull UUID receivedUUID) {
        parameter.containedAnchors = anchorIDs.toArray(new String[0]);
        command.sendResponse(parameter, channel, receivedUUID);
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel, @NotNull UUID receivedUUID) {
        RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommand(GetContainedAnchorsCMD.COMMAND);
        if (command != null) {
            send(command, channel, receivedUUID);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        // Duplicates are dropped and the order is lost: ["a","a","b"] gives {a, b}.
        return new HashSet<>(anchorIDs);
    }

}

/*
 * Builds the register request, which has no anchors. It holds the same three values twice: a map
 * used only by toString, and a typed parameter object that send passes to the register command.
 * Client type and protocol version are fixed, and only the display name comes from the caller.
 */
package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import plg.websocket.RunCmd;
import plg.websocket.commands.parameter.RegisterRequestParameter;
import plg.websocket.slWebsocketManager;

/**
 * builds the register api with the ability to
 * convert the request to JSON
 */
public class RegisterRequestBuilder implements slApiRequestBuilder {

    /**
     * Used only by toString; send uses the parameter object, so the two must be kept in step by
     * hand.
     */
    @NotNull
    Map<String, Object> buildMap;
    @NotNull
    private RegisterRequestParameter parameter;

    public RegisterRequestBuilder(@NotNull String preferredName) {
        buildMap = new HashMap<>(3);
        parameter = new RegisterRequestParameter();
        buildMap.put("preferredDisplayName", preferredName);
        // The map holds the version as a double while the parameter holds a float; both are 1.0
        // here, so the JSON text matches.
        buildMap.put("protocolVersion", 1.0);
        buildMap.put("clientType", "ide");
        parameter.clientType = "ide";
        parameter.protocolVersion = 1.0f;
        parameter.preferredDisplayName = preferredName;
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(buildMap);
    }

    @Override
    public void send(@NotNull Project project, @NotNull Channel channel) {
        RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommand("register");
        if (command != null) {
            command.sendRequest(parameter, channel, null, false);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        // Register carries no anchor IDs, so an empty set is returned.
        return new HashSet<>(1);
    }

}

/*
 * Sends a request that carries only one anchor's ID, captured at construction, through the command
 * registered under getArtifactMetaData. toString shows the same ID payload as JSON, with null
 * fields kept.
 */
package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.websocket.RunCmd;
import plg.websocket.commands.GetArtifactMetaDataCMD;
import plg.websocket.commands.parameter.ArtifactIDParameter;
import plg.websocket.slWebsocketManager;

public class GetArtifactMetaDataRequestBuilder implements slApiRequestBuilder {

    private ArtifactIDParameter parameter;

    public GetArtifactMetaDataRequestBuilder(@NotNull LinkAnchor anchor) {
        parameter = new ArtifactIDParameter();
        //noinspection ConstantConditions
        parameter.setArtifactID(anchor.getAnchorId());
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommand("getArtifactMetaData");
        // The instanceof test rejects both a missing command and one of another type; in either
        // case the request is dropped without notice.
        if (command instanceof GetArtifactMetaDataCMD) {
            command.sendRequest(parameter, channel, null, false);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        // Always a one-element set holding the ID given to the constructor, which is null if the
        // anchor had no ID.
        Collection<String> result = new HashSet<>(1);
        result.add(parameter.getArtifactID());
        return result;
    }

}

/*
 * Sends a request for the artifacts linked to one anchor, using only that anchor's ID as the
 * payload. send returns early unless the project reports a live server connection. The command
 * object is looked up by class and created if the manager does not have one yet. Creation failures
 * are logged and the request is dropped.
 */
package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.slProjectComp;
import plg.websocket.commands.GetLinkedArtifactsCMD;
import plg.websocket.commands.parameter.ArtifactIDParameter;
import plg.websocket.slWebsocketManager;

public class GetLinkedArtifactsRequestBuilder implements slApiRequestBuilder {

    private final Logger LOG = Logger.getInstance(GetLinkedArtifactsRequestBuilder.class);

    private ArtifactIDParameter parameter;

    public GetLinkedArtifactsRequestBuilder(@NotNull LinkAnchor anchor) {
        this.parameter = new ArtifactIDParameter();
        parameter.setArtifactID(anchor.getAnchorId());
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        // Without a server connection the request is discarded, not queued or retried.
        if (!slProjectComp.getInstance(project).isConnectedToServer()) return;

        try {
            // Unlike the other builders here, the lookup is by class through
            // getCommandOrInstantiate, so the command is created on demand rather than skipped
            // when it is missing.
            slWebsocketManager.getInstance(project).getCommandsManager()
                    .getCommandOrInstantiate(GetLinkedArtifactsCMD.class)
                    .sendRequest(parameter, channel, null, false);
        } catch (IllegalAccessException | InstantiationException e) {
            // Only the reflective creation errors are caught; the request is not sent and no error
            // reaches the caller.
            LOG.error(e);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        Collection<String> result = new HashSet<>(1);
        result.add(parameter.getArtifactID());
        return result;
    }

}

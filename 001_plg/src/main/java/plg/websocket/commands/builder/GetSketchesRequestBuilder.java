package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.commands.GetSketchesCMD;
import plg.websocket.commands.parameter.GetSketchesRequestParameter;
import plg.websocket.slWebsocketManager;

/**
 * Requests the sketch IDs stored on the server, either all of them or only the unlinked ones.
 */
public class GetSketchesRequestBuilder implements slApiRequestBuilder {

    private final Logger LOG = Logger.getInstance(GetSketchesRequestBuilder.class);

    @NotNull
    private final GetSketchesRequestParameter parameter;

    public GetSketchesRequestBuilder(boolean onlyUnlinked) {
        parameter = new GetSketchesRequestParameter();
        // GetSketchesCMD picks the preview title from the echoed filter.
        parameter.filter = onlyUnlinked ? "unlinked" : "all";
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        try {
            slWebsocketManager.getInstance(project).getCommandsManager()
                    .getCommandOrInstantiate(GetSketchesCMD.class)
                    .sendRequest(parameter, channel, null, false);
        } catch (IllegalAccessException | InstantiationException e) {
            LOG.error(e);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        // The request names no anchors, so the result is always empty.
        return new HashSet<>(1);
    }

}

/*
 * Puts one artifact ID and the identifiers of the target clients into a show request and hands it
 * to the ShowCMD command. addView has to be called before send, because the clients list is read
 * when the request is sent. The command comes from the project's commands manager and is created
 * there if missing. If creating it fails, the error is logged and nothing is sent.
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

import plg.ui.preview.AvailableViews;
import plg.websocket.commands.ShowCMD;
import plg.websocket.commands.parameter.ShowRequestParameter;
import plg.websocket.slWebsocketManager;

/**
 * Asks other clients (web views) to show an artifact. The server routes the request to the
 * clients whose identifiers were added.
 */
public class ShowRequestBuilder implements slApiRequestBuilder {

    private final Logger LOG = Logger.getInstance(ShowRequestBuilder.class);

    @NotNull
    private final ShowRequestParameter parameter;

    public ShowRequestBuilder(@NotNull String anchorID) {
        parameter = new ShowRequestParameter();
        parameter.setArtifactID(anchorID);
    }

    public void addView(@NotNull AvailableViews view) {
        // Identifiers are not de-duplicated: adding the same view twice lists it twice.
        parameter.clients.add(view.getIdentifier());
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        try {
            slWebsocketManager.getInstance(project).getCommandsManager()
                    .getCommandOrInstantiate(ShowCMD.class)
                    .sendRequest(parameter, channel, null, false);
        } catch (IllegalAccessException | InstantiationException e) {
            LOG.error(e);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        Collection<String> result = new HashSet<>(1);
        // The result always holds exactly the one artifact ID this request names.
        result.add(parameter.getArtifactID());
        return result;
    }

}

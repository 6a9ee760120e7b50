/*
 * Handles the server's reply that lists available clients and loads them into the project's
 * preview manager. The wrapper types tell the JSON layer how to read the request and response
 * envelopes. On each reply the known previews are cleared first and then every listed client is
 * added back. Before a client is added, its address may be rewritten: a loopback address is
 * replaced by the server's real address from the channel. A client on the same address as this
 * side of the connection gets a localized label instead of an IP.
 */
package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.lang.reflect.Type;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.slApplicationState;
import plg.ui.preview.AvailableViewImpl;
import plg.ui.preview.PreviewManager;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.AvailableViewsResponseParameter;
import plg.websocket.commands.parameter.EmptyPayload;

public class getAvailableClientsCMD extends RunCmdStub<EmptyPayload, AvailableViewsResponseParameter> {

    @NonNls
    public final static String COMMAND = "getAvailableClients";

    @Override
    public Type getRequestWrapClass() {
        // The anonymous TypeToken subclass keeps the generic type so the JSON layer can read the
        // envelope into requestWrap.
        return new TypeToken<requestWrap>() {
        }.getType();
    }

    @Override
    public Type getResponseWrapClass() {
        return new TypeToken<responseWrap>() {
        }.getType();
    }

    @NotNull
    @Override
    public String getCommandIdentifier() {
        return COMMAND;
    }

    @Override
    public void response(@NotNull AvailableViewsResponseParameter params, @NotNull UUID receivedUUID, @NotNull Channel inboundChannel) {
        // get project
        final Project project = CommandsManager.getProjectForCommand(this);
        // When the command is not tied to any open project the reply is ignored, and the existing
        // previews are kept.
        if (project == null) return;
        final PreviewManager previewManager = PreviewManager.getInstance(project);

        // replace previews
        previewManager.clearAvailablePreviews();
        for (AvailableViewImpl clientTmp : params.clients) {
            // A loopback address means the client runs on the server's machine, so the address
            // this side connected to is used.
            if ("127.0.0.1".equals(clientTmp.getIpAddress())) {
                // using local host -> use inboundChannel address
                String hostIP = inboundChannel.remoteAddress().toString();
                hostIP = (hostIP.indexOf(':') >= 0) ? hostIP.substring(hostIP.indexOf('/') + 1, hostIP.indexOf(':')) : hostIP;
                clientTmp.setIpAddress(hostIP);
            } else if (inboundChannel.localAddress().toString().substring(1).startsWith(clientTmp.getIpAddress() + ":")) {
                // The address field then holds a display label from the resource bundle instead of
                // an IP.
                clientTmp.setIpAddress(slApplicationState.RESOURCE_BUNDLE.getString("existing.local.webview"));
            }

            previewManager.addViewer(clientTmp);
        }
    }

    /**
     * Field names and types must match the JSON envelope, since the JSON layer fills them through
     * the TypeToken; data holds the empty request payload.
     */
    private static class requestWrap implements PayloadWithData<EmptyPayload> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;

        public EmptyPayload data;

        @Override
        public EmptyPayload getData() {
            return data;
        }
    }

    /**
     * Same envelope for the reply; data holds the client list that response receives.
     */
    private static class responseWrap implements PayloadWithData<AvailableViewsResponseParameter> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;

        public AvailableViewsResponseParameter data;

        @Override
        public AvailableViewsResponseParameter getData() {
            return data;
        }
    }
}

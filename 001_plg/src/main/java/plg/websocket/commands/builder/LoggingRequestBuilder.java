package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.slCurrentProjectSettings;
import plg.websocket.CommandTopParameter;
import plg.websocket.Payload;
import plg.websocket.slWebsocketManager;

/**
 * Sends a usage log entry ("event;detail") to the server. Nothing is sent unless server logging is
 * enabled in the project settings and a connection is open. No command handles a reply.
 */
public class LoggingRequestBuilder implements slApiRequestBuilder {
    @NonNls
    public static final String COMMAND = "log";

    @NotNull
    private final LogParameter parameter;

    public LoggingRequestBuilder(@NotNull String message) {
        parameter = new LogParameter();
        parameter.message = message;
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    public void send(@NotNull Project project) {
        send(project, null);
    }

    /**
     * The entry goes to every open channel of the project; every caller passes no channel.
     */
    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        if (!slCurrentProjectSettings.getInstance(project).isServerLoggingEnabled() || !slWebsocketManager.getInstance(project).isConnected()) {
            return;
        }
        CommandTopParameter topParameter = new CommandTopParameter();
        topParameter.type = "request";
        topParameter.message = COMMAND;
        topParameter.data = parameter;
        slWebsocketManager.sendBroadcast(topParameter.toString(), project);
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        return new HashSet<>(1);
    }

    private static class LogParameter implements Payload {
        public String message;
    }
}

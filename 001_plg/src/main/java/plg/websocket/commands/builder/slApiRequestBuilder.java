package plg.websocket.commands.builder;

import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to build api calls to the slServer WebService so that
 * all parameters required for the call are provided.
 */
public interface slApiRequestBuilder extends slApiBuilder {

    /**
     * builds the request as well as send the request to the server
     */
    void send(@NotNull Project project, @Nullable Channel channel);

}

/*
 * Contract for builders that answer a received message: send takes the UUID of that message along
 * with the project and channel.
 */
package plg.websocket.commands.builder;

import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface slApiResponseBuilder extends slApiBuilder {

    /**
     * builds the response and sends it
     */
    void send(@NotNull Project project, @Nullable Channel channel, @NotNull UUID receivedUUID);

}

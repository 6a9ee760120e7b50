/*
 * Concrete websocket manager. It owns one channel manager and one commands manager, each built
 * with a reference back to itself, and counts as connected when any channel is open.
 */
package plg.websocket;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class slWebsocketManagerImpl extends slWebsocketManager {
    @NotNull
    private final ChannelManager myChannelManager;
    @NotNull
    private final CommandsManager myCommandsManager;

    public slWebsocketManagerImpl(@NotNull final Project project) {
        super(project);
        // super(project) has already created the send queue before the sub-managers receive this.
        this.myChannelManager = new ChannelManagerImpl(this);
        this.myCommandsManager = new CommandsManagerImpl(this);
    }

    @Override
    public boolean isConnected() {
        // One open channel is enough, and with no channels the result is false.
        for (SketchlinkChannel channel : getChannelManager().getAllChannels()) {
            if (channel.isOpen())
                return true;
        }
        return false;
    }

    @NotNull
    @Override
    public ChannelManager getChannelManager() {
        return myChannelManager;
    }

    @NotNull
    @Override
    public CommandsManager getCommandsManager() {
        return myCommandsManager;
    }


}

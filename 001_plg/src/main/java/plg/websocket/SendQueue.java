package plg.websocket;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.commands.builder.slApiRequestBuilder;

/**
 * Buffers requests while there is no connection, or while direct sending is switched off (e.g.
 * in the anchor creation mode), and sends them in their order once both allow it.
 */
public class SendQueue {
    /**
     * Its project is not set yet while this queue is built, so it is read only when sending.
     */
    @NotNull
    private final slWebsocketManager manager;
    /**
     * Insertion ordered. Equal builders (same anchor and mode) replace each other, so the newest
     * metadata is sent.
     */
    @NotNull
    private final Set<slApiRequestBuilder> queue = new LinkedHashSet<>();
    // True by default, so updates go out at once while connected.
    private volatile boolean sendDirect = true;

    public SendQueue(@NotNull slWebsocketManager manager) {
        this.manager = manager;
    }

    public boolean isSendDirect() {
        return sendDirect;
    }

    /**
     * Switching direct sending on sends the held requests.
     */
    public void setSendDirect(boolean sendDirect) {
        this.sendDirect = sendDirect;
        if (sendDirect) {
            flush();
        }
    }

    /**
     * Sends the request at once if direct sending is on and a connection is open; otherwise holds
     * it until the next flush. Decided under the lock, so a flush running at the same time (the
     * connection just became open) cannot miss it.
     */
    public void sendRequest(@NotNull slApiRequestBuilder builder, @Nullable Channel channel) {
        synchronized (queue) {
            if (sendDirect && manager.isConnected()) {
                builder.send(manager.getProject(), channel);
            } else {
                queue.remove(builder);
                queue.add(builder);
            }
        }
    }

    /**
     * Sends every held request, unless direct sending is off or there is no connection. Called
     * after a connection has registered.
     */
    public void flush() {
        if (!sendDirect || !manager.isConnected()) {
            return;
        }
        List<slApiRequestBuilder> pending;
        synchronized (queue) {
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        for (slApiRequestBuilder builder : pending) {
            builder.send(manager.getProject(), null);
        }
    }
}

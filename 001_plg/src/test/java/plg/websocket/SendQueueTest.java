/*
 * Checks that SendQueue holds requests while its manager reports no connection and sends them in
 * the order given once flush runs after the connection opens. Requests are fakes that record their
 * names in a list. The fake manager answers isConnected from a field the test sets.
 */
package plg.websocket;

import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

import plg.TestHost;
import plg.websocket.commands.builder.slApiRequestBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SendQueueTest {
    /**
     * Filled by each Request's send; Request is an inner class, so all instances share this test's
     * list.
     */
    private final List<String> sent = new ArrayList<>();

    @Test
    public void requestsWaitWhileDisconnectedAndGoOutInOrderOnceConnected() throws Exception {
        Project project = TestHost.openProject("package p;\nclass A {}\n");
        FakeManager manager = new FakeManager(project);
        SendQueue queue = new SendQueue(manager);

        queue.sendRequest(new Request("first"), null);
        queue.sendRequest(new Request("second"), null);
        // Nothing goes out while the fake manager reports no connection.
        assertTrue(sent.isEmpty());

        // what the channel does after its handshake
        manager.connected = true;
        // Flushing after the flag is set sends the waiting requests; "first" before "second" shows
        // they keep their order.
        queue.flush();
        assertEquals(Arrays.asList("first", "second"), sent);
        TestHost.closeProject(project);
    }

    private class Request implements slApiRequestBuilder {
        private final String name;

        Request(String name) {
            this.name = name;
        }

        @Override
        public void send(@NotNull Project project, @Nullable Channel channel) {
            // Only the name is recorded; the project and channel are ignored.
            sent.add(name);
        }

        @NotNull
        @Override
        public Collection<String> getContainedAnchorIDs() {
            return Collections.emptyList();
        }
    }

    private static class FakeManager extends slWebsocketManager {
        boolean connected;

        FakeManager(@NotNull Project project) {
            super(project);
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @NotNull
        @Override
        public ChannelManager getChannelManager() {
            // Throws, so the test fails if the queue reaches for the channel or commands manager
            // on this path.
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public CommandsManager getCommandsManager() {
            throw new UnsupportedOperationException();
        }
    }
}

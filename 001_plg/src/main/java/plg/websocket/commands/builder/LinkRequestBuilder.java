/*
 * Builds a request that creates, updates or deletes the link between two anchors, with both anchor
 * IDs and a deprecation flag as payload. The command name follows from the two mode flags set at
 * construction. queue passes the builder to the project's send queue, and send checks both anchors
 * again before sending. Equality and hashing use the anchors and the mode flags but not the
 * deprecation flag.
 */
package plg.websocket.commands.builder;

import com.google.gson.GsonBuilder;
import com.intellij.openapi.project.Project;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.websocket.RunCmd;
import plg.websocket.commands.parameter.LinkRequestParameter;
import plg.websocket.slWebsocketManager;

public class LinkRequestBuilder implements slApiRequestBuilder {

    @NotNull
    private final LinkRequestParameter parameter;
    /**
     * The anchors are kept, beyond their IDs in the payload, so that send can check their validity
     * and equals can compare them.
     */
    private final LinkAnchor anchorA;
    private final LinkAnchor anchorB;
    private boolean delete;
    private boolean update;

    /**
     * This shorter constructor always builds a create or update request, never a delete.
     */
    public LinkRequestBuilder(@NotNull LinkAnchor anchor1, @NotNull LinkAnchor anchor2, boolean isDeprecated, boolean update) {
        this(anchor1, anchor2, isDeprecated, update, false);
    }

    /**
     * @param delete       if true the deleteLink command is used instead of the createLink command
     */
    public LinkRequestBuilder(@NotNull LinkAnchor anchor1, @NotNull LinkAnchor anchor2, boolean isDeprecated, boolean update, boolean delete) {
        this.delete = false;
        this.update = false;
        anchorA = anchor1;
        anchorB = anchor2;

        parameter = new LinkRequestParameter();
        parameter.artifactID1 = anchor1.getAnchorId();
        parameter.artifactID2 = anchor2.getAnchorId();
        parameter.isDeprecated = isDeprecated;
        this.delete = delete;
        this.update = update;
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        // Holds at most two IDs; if both anchors share one ID the set has a single entry.
        Collection<String> result = new HashSet<>(4);
        result.add(parameter.artifactID1);
        result.add(parameter.artifactID2);
        return result;
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    @NotNull
    private String getCommandName() {
        // delete outranks update: with both flags true the command is deleteLink, with only update
        // true it is updateLink, and with neither it is createLink.
        if (delete) return "deleteLink";
        else if (update) return "updateLink";
        else return "createLink";
    }

    public void queue(@NotNull Project project, @Nullable Channel channel) {
        slWebsocketManager.getInstance(project).getSendQueue().sendRequest(this, channel);
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        // If either anchor is a local anchor that is no longer valid, no request is sent.
        if (anchorA instanceof LocalLinkAnchor && !((LocalLinkAnchor) anchorA).isValid()) return;
        if (anchorB instanceof LocalLinkAnchor && !((LocalLinkAnchor) anchorB).isValid()) return;

        RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommand(getCommandName());
        // A command name not registered in the manager makes the lookup return null, and the
        // request is then dropped.
        if (command != null) {
            command.sendRequest(parameter, channel, null, false);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LinkRequestBuilder that = (LinkRequestBuilder) o;

        // isDeprecated is not compared, so two builders for the same anchors and mode are equal
        // even if one marks the link deprecated.
        if (delete != that.delete) return false;
        if (update != that.update) return false;
        if (!anchorA.equals(that.anchorA)) return false;
        if (!anchorB.equals(that.anchorB)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier mix over the same fields equals compares; for example
        // delete=true, update=false gives 31 before the anchor hashes are mixed in.
        int result = (delete ? 1 : 0);
        result = 31 * result + (update ? 1 : 0);
        result = 31 * result + anchorA.hashCode();
        result = 31 * result + anchorB.hashCode();
        return result;
    }
}

/*
 * Packs one link anchor's ID and metadata into a payload and sends it to the server as either a
 * create or an update of that artifact. The metadata is read from the anchor once, in the
 * constructor; which getter is used depends on whether the anchor is local or remote. queue stores
 * the mode and hands the builder to the project's send queue, and send later picks the command
 * from that stored mode. A local anchor that is no longer valid is dropped silently at send time.
 * equals compares anchor and mode, while hashCode uses only the anchor.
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
import plg.sketchlinks.RemoteLinkAnchor;
import plg.websocket.RunCmd;
import plg.websocket.commands.UpdateArtifactMetaDataCMD;
import plg.websocket.commands.parameter.ArtifactMetaDataParameter;
import plg.websocket.slWebsocketManager;

/**
 * builds the update as well as createArtifact request
 */
public class ChangeArtifactMetaDataRequestBuilder implements slApiRequestBuilder {

    @NotNull
    private final ArtifactMetaDataParameter parameter;
    private final LinkAnchor anchor;
    /**
     * Set by queue and read by send, so the last queue call decides which command is used; it also
     * takes part in equals.
     */
    private boolean isUpdate;

    public ChangeArtifactMetaDataRequestBuilder(@NotNull LinkAnchor anchor) {
        this.isUpdate = false;
        this.anchor = anchor;
        parameter = new ArtifactMetaDataParameter();

        parameter.setArtifactID(anchor.getAnchorId());
        // An anchor that is neither local nor remote leaves the metadata unset, and toString then
        // writes it as null.
        if (anchor instanceof LocalLinkAnchor) {
            parameter.setMetaData(((LocalLinkAnchor) anchor).getCurrentMetaData());
        } else if (anchor instanceof RemoteLinkAnchor) {
            parameter.setMetaData(((RemoteLinkAnchor) anchor).getMetadata());
        }
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(parameter);
    }

    public void queue(@NotNull Project project, @Nullable Channel channel, boolean isUpdate) {
        // The flag has to be stored before the builder is queued, because send reads it when the
        // queue later runs the builder.
        this.isUpdate = isUpdate;
        slWebsocketManager.getInstance(project).getSendQueue().sendRequest(this, channel);
    }

    private void sendAsUpdate(@NotNull Project project, @Nullable Channel channel) {
        // Validity is checked when the request is sent, not when it is built, so an anchor removed
        // while the request waited in the queue is skipped without any request.
        if (anchor instanceof LocalLinkAnchor && !((LocalLinkAnchor) anchor).isValid()) return;

        RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommand("updateArtifactMetaData");
        // The instanceof test also rules out a null lookup result, so an unregistered command
        // means nothing is sent.
        if (command instanceof UpdateArtifactMetaDataCMD) {
            command.sendRequest(parameter, channel, null, false);
        }
    }

    private void sendAsCreate(@NotNull Project project, @Nullable Channel channel) {
        if (anchor instanceof LocalLinkAnchor && !((LocalLinkAnchor) anchor).isValid()) return;

        RunCmd command = slWebsocketManager.getInstance(project).getCommandsManager().getCommand("createArtifact");
        if (command != null) {
            command.sendRequest(parameter, channel, null, false);
        }
    }

    @NotNull
    @Override
    public Collection<String> getContainedAnchorIDs() {
        Collection<String> result = new HashSet<>(1);
        result.add(parameter.getArtifactID());
        return result;
    }

    @Override
    public void send(@NotNull Project project, @Nullable Channel channel) {
        if (isUpdate) sendAsUpdate(project, channel);
        else sendAsCreate(project, channel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangeArtifactMetaDataRequestBuilder that = (ChangeArtifactMetaDataRequestBuilder) o;

        if (isUpdate != that.isUpdate) return false;
        if (!anchor.equals(that.anchor)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing only the anchor keeps the contract with equals, since builders that are equal
        // always have equal anchors; a create and an update for the same anchor just share a
        // bucket.
        return anchor.hashCode();
    }

}

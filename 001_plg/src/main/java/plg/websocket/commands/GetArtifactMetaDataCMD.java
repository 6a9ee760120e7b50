/*
 * Handles the getArtifactMetaData command. The request carries an artifact ID, and response()
 * receives the metadata sent back and writes it into the matching remote anchor known to the
 * project's SketchlinkManager. The project is resolved through CommandsManager from this command
 * instance, so the command must be registered for a project before replies arrive. Metadata is
 * applied only when anchor and metadata kinds pair up (S with S, M with M, C with C). Local
 * anchors, missing anchors and mismatched pairs are dropped without any message.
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

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorC;
import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchMetadata;
import plg.sketchlinks.SketchMetadataTypeC;
import plg.sketchlinks.SketchMetadataTypeM;
import plg.sketchlinks.SketchMetadataTypeS;
import plg.sketchlinks.SketchlinkManager;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.ArtifactIDParameter;
import plg.websocket.commands.parameter.ArtifactMetaDataParameter;

/**
 * Get Artifact MetaData
 * public service accessible function [slws-fn]
 * Retrieve meta data for the given artifact ID and apply it to the matching known remote anchor
 */
public class GetArtifactMetaDataCMD extends RunCmdStub<ArtifactIDParameter, ArtifactMetaDataParameter> {

    /**
     * The full identifier of this command used for communication with the sketchlink server (other connected clients if any)
     */
    @NonNls
    public static final String COMMAND = "getArtifactMetaData";

    @Override
    public Type getRequestWrapClass() {
        return new TypeToken<requestWrap>() {
        }.getType();
    }

    @Override
    public Type getResponseWrapClass() {
        return new TypeToken<responseWrap>() {
        }.getType();
    }

    @Override
    public void response(@NotNull final ArtifactMetaDataParameter params, @NotNull final UUID receivedUUID, @NotNull final Channel inboundChannel) {
        // Command instances are mapped to projects by CommandsManager. An unregistered instance
        // yields null, and the reply is discarded after a console line.
        Project project = CommandsManager.getProjectForCommand(this);
        if (null == project) {
            System.out.println("Command not registered! " + getCommandIdentifier());
            return;
        }
        // If the lookup gives null, every instanceof test below is false and nothing is updated.
        LinkAnchor knownAnchor = SketchlinkManager.getInstance(project).getKnownAnchor(params.getArtifactID());
        SketchMetadata convertedMetaData = params.getConvertedMetaData();
        // Without converted metadata there is nothing to apply, so the anchor lookup result goes
        // unused.
        if (null == convertedMetaData) {
            return;
        }
        // Local anchors own their metadata, so server data is never written into them here.
        if (knownAnchor instanceof LocalLinkAnchor) {
            return;
        } else if (knownAnchor instanceof RemoteLinkAnchorS && convertedMetaData instanceof SketchMetadataTypeS) {
            ((RemoteLinkAnchorS) knownAnchor).setMetadata((SketchMetadataTypeS) convertedMetaData);
        } else if (knownAnchor instanceof RemoteLinkAnchorM && convertedMetaData instanceof SketchMetadataTypeM) {
            ((RemoteLinkAnchorM) knownAnchor).setMetadata((SketchMetadataTypeM) convertedMetaData);
        } else if (knownAnchor instanceof RemoteLinkAnchorC && convertedMetaData instanceof SketchMetadataTypeC) {
            ((RemoteLinkAnchorC) knownAnchor).setMetadata((SketchMetadataTypeC) convertedMetaData);
        }
    }

    @Override
    @NotNull
    @NonNls
    public String getCommandIdentifier() {
        // The identifier is sent with the request and must match the name the server answers to.
        return COMMAND;
    }

    /**
     * The outgoing envelope wraps the artifact ID whose metadata is asked for.
     */
    private static class requestWrap implements PayloadWithData<ArtifactIDParameter> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        public ArtifactIDParameter data;

        @Override
        public ArtifactIDParameter getData() {
            return data;
        }
    }

    /**
     * The reply envelope's data has the same type that response() receives as params.
     */
    private static class responseWrap implements PayloadWithData<ArtifactMetaDataParameter> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        public ArtifactMetaDataParameter data;

        @Override
        public ArtifactMetaDataParameter getData() {
            return data;
        }
    }

}

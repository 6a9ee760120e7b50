package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.ArtifactIDParameter;
import plg.websocket.commands.parameter.ArtifactMetaDataParameter;

/**
 * Create Artifact MetaData command
 * Create a new artifact and return its ArtifactID
 * public service accessible function [slws-fn]
 */
public class CreateArtifactMetaDataCMD extends RunCmdStub<ArtifactMetaDataParameter, ArtifactIDParameter> {

    /**
     * The full identifier of this command used for communication with the sketchlink server (other connected clients if any)
     */
    @NonNls
    public static final String COMMAND = "createArtifact";

    /**
     * Get the command identifier for this request type
     * The command identifier is a string which is present in the websocket payload call to let the server now what it needs to deliver
     *
     * @return command identifier string
     */
    @Override
    @NotNull
    public String getCommandIdentifier() {
        // Must match the server's name for this call.
        return COMMAND;
    }

    @Override
    public Type getRequestWrapClass() {
        // The anonymous TypeToken subclass captures the private nested class as a Type for Gson.
        return new TypeToken<requestWrap>() {
        }.getType();
    }

    @Override
    public Type getResponseWrapClass() {
        // The response envelope type differs from the request one, so each side is parsed into its
        // own shape.
        return new TypeToken<responseWrap>() {
        }.getType();
    }

    /**
     * Request envelope: id, message and type sit beside data. With Gson's default naming the field
     * names are the JSON keys, so renaming them changes the wire format.
     */
    private static class requestWrap implements PayloadWithData<ArtifactMetaDataParameter> {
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

    /**
     * Response envelope; data carries the ID of the newly created artifact.
     */
    private static class responseWrap implements PayloadWithData<ArtifactIDParameter> {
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

}

/*
 * Defines the createLink websocket command. A LinkRequestParameter goes out and an EmptyPayload
 * comes back. The two private envelope classes mirror the JSON message with id, message, type and
 * data, and are handed to the generic base class as reflective types.
 */
package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.EmptyPayload;
import plg.websocket.commands.parameter.LinkRequestParameter;

/**
 * Create link command
 */
public class CreateLinkCMD extends RunCmdStub<LinkRequestParameter, EmptyPayload> {
    /**
     * The full identifier of this command used for communication with the sketchlink server (other connected clients if any)
     */
    public static final String COMMAND = "createLink";

    @Override
    @NotNull
    public String getCommandIdentifier() {
        return COMMAND;
    }


    @Override
    public Type getRequestWrapClass() {
        // The anonymous TypeToken subclass captures the private nested type, so it can be returned
        // as a Type although requestWrap is not visible outside.
        return new TypeToken<requestWrap>() {
        }.getType();
    }

    @Override
    public Type getResponseWrapClass() {
        return new TypeToken<responseWrap>() {
        }.getType();
    }

    /**
     * Envelope fields start as null, so any that the JSON omits stay null.
     */
    private static class requestWrap implements PayloadWithData<LinkRequestParameter> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        public LinkRequestParameter data;

        @Override
        public LinkRequestParameter getData() {
            return data;
        }
    }

    /**
     * Only the envelope matters in the reply, because EmptyPayload carries no data.
     */
    private static class responseWrap implements PayloadWithData<EmptyPayload> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        public EmptyPayload data;

        @Override
        public EmptyPayload getData() {
            return data;
        }
    }

}

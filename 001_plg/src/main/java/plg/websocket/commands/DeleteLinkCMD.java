/*
 * Defines the deleteLink websocket command. It uses the same request type as createLink
 * (LinkRequestParameter) and the same empty response type, so the command identifier string is the
 * only thing that tells the two apart on the wire. The envelope classes mirror the JSON message
 * and are passed to the base class as Gson types.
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
 * Delete link command
 * public service accessible function [slws-fn]
 */
public class DeleteLinkCMD extends RunCmdStub<LinkRequestParameter, EmptyPayload> {
    /**
     * The full identifier of this command used for communication with the sketchlink server (other connected clients if any)
     */
    public static final String COMMAND = "deleteLink";

    @Override
    @NotNull
    public String getCommandIdentifier() {
        // The identifier travels in each payload and selects this command; changing it breaks
        // matching with the server.
        return COMMAND;
    }

    @Override
    public Type getRequestWrapClass() {
        // A TypeToken keeps the private envelope's generic type available at runtime.
        return new TypeToken<requestWrap>() {
        }.getType();
    }

    @Override
    public Type getResponseWrapClass() {
        return new TypeToken<responseWrap>() {
        }.getType();
    }


    /**
     * The envelope's id, message and type default to null, and data is the link to delete.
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
     * The reply envelope carries no useful data, only id, message and type.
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

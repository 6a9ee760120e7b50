/*
 * Declares the updateLink command, which has a link request payload and an empty reply. Only the
 * identifier and the Gson wrapper types are given here. Neither request nor response is
 * overridden, so incoming messages get whatever RunCmdStub does by default.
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

public class UpdateLinkCMD extends RunCmdStub<LinkRequestParameter, EmptyPayload> {
	public static final String COMMAND = "updateLink";

	@NotNull
	@Override
	public String getCommandIdentifier() {
		return COMMAND;
	}


	@Override
	public Type getRequestWrapClass() {
		// The anonymous TypeToken subclass carries the wrapper type to Gson at runtime.
		return new TypeToken<requestWrap>() {
		}.getType();
	}

	@Override
	public Type getResponseWrapClass() {
		return new TypeToken<responseWrap>() {
		}.getType();
	}

	/**
	 * Request envelope: data holds the link parameters, and id, message and type stay null unless
	 * present in the JSON.
	 */
	private static class requestWrap implements PayloadWithData<LinkRequestParameter> {
		public LinkRequestParameter getData() {
			return data;
		}

		public LinkRequestParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}

	/**
	 * Reply envelope around an EmptyPayload, so the reply carries no content.
	 */
	private static class responseWrap implements PayloadWithData<EmptyPayload> {
		public EmptyPayload getData() {
			return data;
		}

		public EmptyPayload data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}
}

/*
 * Declares the updateArtifactMetaData command, whose request carries artifact metadata and whose
 * reply carries an artifact ID. Only the command identifier and the Gson wrapper types are
 * defined. The reply is accepted and discarded.
 */
package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;

import io.netty.channel.Channel;

import java.lang.reflect.Type;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.ArtifactIDParameter;
import plg.websocket.commands.parameter.ArtifactMetaDataParameter;

public class UpdateArtifactMetaDataCMD extends RunCmdStub<ArtifactMetaDataParameter, ArtifactIDParameter> {
	@NonNls
	public static final String COMMAND = "updateArtifactMetaData";

	@Override
	public Type getRequestWrapClass() {
		// Both getters return anonymous TypeToken subclasses so Gson can build the private wrapper
		// classes below.
		return new TypeToken<requestWrap>() {
		}.getType();
	}

	@Override
	public Type getResponseWrapClass() {
		return new TypeToken<responseWrap>() {
		}.getType();
	}

	@Override
	public void response(@NotNull ArtifactIDParameter params, @NotNull UUID receivedUUID, @NotNull Channel inboundChannel) {
		// The response needs no handling
	}

	@NotNull
	@Override
	public String getCommandIdentifier() {
		return COMMAND;
	}

	/**
	 * Request envelope: data holds the metadata, and id, message and type stay null unless the
	 * JSON supplies them.
	 */
	private static class requestWrap implements PayloadWithData<ArtifactMetaDataParameter> {
		public ArtifactMetaDataParameter getData() {
			return data;
		}

		public ArtifactMetaDataParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}

	/**
	 * Reply envelope whose data is the artifact ID that response receives and ignores.
	 */
	private static class responseWrap implements PayloadWithData<ArtifactIDParameter> {
		public ArtifactIDParameter getData() {
			return data;
		}

		public ArtifactIDParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}
}

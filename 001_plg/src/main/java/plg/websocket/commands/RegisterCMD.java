/*
 * Handles the server's reply to a register command, which completes the plugin's registration for
 * the project. The reply's display name is stored in the project settings, and a notification
 * shows the user that name and the server-assigned identifier. Anchor lookup then starts over the
 * channel the reply arrived on. Finally a logging request is sent that names the project.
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

import plg.sketchlinks.SketchlinkManager;
import plg.slCurrentProjectSettings;
import plg.tools.slGuiTools;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.builder.LoggingRequestBuilder;
import plg.websocket.commands.parameter.RegisterRequestParameter;
import plg.websocket.commands.parameter.RegisterResponseParameter;

public class RegisterCMD extends RunCmdStub<RegisterRequestParameter, RegisterResponseParameter> {
	@NonNls
	public static final String COMMAND = "register";

	@Override
	public void response(@NotNull RegisterResponseParameter params, @NotNull UUID receivedUUID, @NotNull Channel inboundChannel) {
		// With no project bound to this command, none of the registration steps can run, so the
		// reply is ignored.
		Project project = CommandsManager.getProjectForCommand(this);
		if (project == null) {
			return;
		}

		// The client name is stored before anchors are looked up, so it is already set when the
		// work that lookupAnchors starts runs.
		slCurrentProjectSettings.getInstance(project).setClientName(params.displayName);
		String notificationText = "Registration to Sketchlink Server successful.<p/>Displayname: " + params.displayName + "<p/>ID: " + params.identifier;

		slGuiTools.ShowNotificationAtBottom(notificationText, project);
		// The inbound channel is passed on, so the anchor lookup uses the same connection that
		// just finished registering.
		SketchlinkManager.getInstance(project).lookupAnchors(true, project, inboundChannel);

		// For a project named "demo" the logged text is "Websocket registered;demo".
		new LoggingRequestBuilder("Websocket registered;" + project.getName()).send(project);
	}

	@NotNull
	@Override
	public String getCommandIdentifier() {
		return COMMAND;
	}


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

	private static class requestWrap implements PayloadWithData<RegisterRequestParameter> {
		@Nullable
		public RegisterRequestParameter getData() {
			return null;
		}

		public RegisterRequestParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}

	/**
	 * Gson fills this wrapper from the reply; getData hands the parsed RegisterResponseParameter
	 * to response.
	 */
	private static class responseWrap implements PayloadWithData<RegisterResponseParameter> {
		public RegisterResponseParameter getData() {
			return data;
		}

		public RegisterResponseParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}
}

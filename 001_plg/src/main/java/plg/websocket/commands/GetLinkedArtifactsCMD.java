/*
 * Handles the server's answer to a getLinkedArtifacts command by attaching remote artifacts to an
 * anchor the project already knows. The artifact ID in the response is looked up among the known
 * anchors and becomes the B side of every link. Each listed linked artifact is then registered as
 * a remote anchor and linked to it. The two TypeToken getters give Gson the private wrapper types,
 * which hold the payload in data next to optional id, message and type fields.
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
import plg.sketchlinks.SketchlinkManager;
import plg.tools.slGuiTools;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.ArtifactIDParameter;
import plg.websocket.commands.parameter.LinkedArtifactsResponseParameter;

public class GetLinkedArtifactsCMD extends RunCmdStub<ArtifactIDParameter, LinkedArtifactsResponseParameter> {
	@NonNls
	public static final String COMMAND = "getLinkedArtifacts";

	@Override
	public Type getRequestWrapClass() {
		// An anonymous TypeToken subclass keeps the generic type at runtime, so Gson can build the
		// private wrapper class.
		return new TypeToken<requestWrap>() {
		}.getType();
	}

	@Override
	public Type getResponseWrapClass() {
		return new TypeToken<responseWrap>() {
		}.getType();
	}

	@NotNull
	@Override
	public String getCommandIdentifier() {
		return COMMAND;
	}

	@Override
	public void response(@NotNull LinkedArtifactsResponseParameter params, @NotNull UUID receivedUUID, @NotNull Channel inboundChannel) {
		// Without a project registered for this command there is nowhere to store links, so the
		// response is dropped without notice.
		Project project = CommandsManager.getProjectForCommand(this);
		if (project == null) {
			return;
		}
		LinkAnchor sideB = SketchlinkManager.getInstance(project).getKnownAnchor(params.getArtifactID());
		// An unknown main anchor aborts the whole response, so none of the listed artifacts are
		// added as remote anchors or linked.
		if (sideB == null) {
			slGuiTools.ShowNotificationAtBottom("Received an unknown Anchor-ID as main link getLinkedArtifacts " + params.getArtifactID(), project);
			return;
		}
		for (LinkedArtifactsResponseParameter.ArtifactLink link : params.linkedArtifacts) {
			// The parent ID from the response goes to addRemote, and the link keeps the entry's
			// deprecated flag; sideA comes first and the known anchor second in addLink.
			LinkAnchor sideA = SketchlinkManager.getInstance(project).addRemote(link.getArtifactID(), link.parentID, project);
			SketchlinkManager.getInstance(project).addLink(sideA, sideB, link.deprecated, false);
		}
	}


	private static class requestWrap implements PayloadWithData<ArtifactIDParameter> {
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

	private static class responseWrap implements PayloadWithData<LinkedArtifactsResponseParameter> {
		public LinkedArtifactsResponseParameter getData() {
			return data;
		}

		public LinkedArtifactsResponseParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}

}

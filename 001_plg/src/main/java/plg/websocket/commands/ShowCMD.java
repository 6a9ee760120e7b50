/*
 * Handles a show request pushed by the server. A short balloon at the status bar first confirms
 * that the request arrived. The artifact ID and anchor type then decide what happens. A null or
 * empty ID starts a search without an ID list. A code anchor is searched for by its ID only when
 * remote navigation is allowed, and otherwise a blocking notice is shown. Any other anchor type
 * opens in a local preview tab. Searches go through DumbService.smartInvokeLater, so they run only
 * once indexing has finished.
 */
package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.UIUtil;

import io.netty.channel.Channel;

import java.lang.reflect.Type;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import plg.tools.slSearch;
import plg.ui.preview.PreviewManager;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.EmptyPayload;
import plg.websocket.commands.parameter.ShowRequestParameter;

public class ShowCMD extends RunCmdStub<ShowRequestParameter, EmptyPayload> {
	@NonNls
	public static final String COMMAND = "show";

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
	public void request(@NotNull final ShowRequestParameter params, @NotNull UUID receivedUUID, @NotNull Channel inboundChannel) {
		final Project project = CommandsManager.getProjectForCommand(this);
		if (project == null) {
			return;
		}

		// A null status bar only skips the confirmation balloon; the request itself is still
		// handled below.
		StatusBar projectStatusBar = WindowManager.getInstance().getStatusBar(project);
		if (projectStatusBar != null) {
			//PopUp is a swing operation, thats why we invoke it later
			UIUtil.invokeLaterIfNeeded(new Runnable() {
				@Override
				public void run() {
					// The balloon shows the raw artifact ID, fades after 1500 ms and is anchored
					// at the centre of the status bar, pointing right.
					JBPopupFactory.getInstance()
								  .createHtmlTextBalloonBuilder("Received show request for<p/>" + params.getArtifactID(), MessageType.INFO, null)
								  .setFadeoutTime(1500)
								  .createBalloon().show(RelativePoint.getCenterOf(projectStatusBar.getComponent()),
							Balloon.Position.atRight);
				}
			});
		}

		// Null and empty IDs both take this branch; the search receives null instead of an ID
		// array.
		if (params.getArtifactID() == null || params.getArtifactID().isEmpty()) {

			// smartInvokeLater defers the search until the project leaves dumb mode, so it does
			// not run while indexes are being built.
			DumbService.getInstance(project).smartInvokeLater(new Runnable() {
				@Override
				public void run() {
					new slSearch(project).runSearchForIDs(null, true, true);
				}
			});
		} else if (params.getAnchorType() == LinkAnchor.AnchorTypes.Code_Anchor) {
			// With remote navigation disabled, the code anchor is never searched; the user only
			// sees why.
			if (!slCurrentProjectSettings.getInstance(project).isAllowRemoteNavigation()) {
				StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
				// Without a status bar the blocking notice has nowhere to appear, so the request
				// ends silently.
				if (statusBar == null) {
					return;
				}

				UIUtil.invokeLaterIfNeeded(new Runnable() {
					@Override
					public void run() {
						// The notice text comes from the resource bundle and stays 3500 ms, longer
						// than the 1500 ms confirmation, since it explains why nothing happened.
						JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
								slApplicationState.RESOURCE_BUNDLE.getString("a.remote.request.for.local.navigation.has.been.blocked.p.because.this.feature.has.been.disabled.in.the.sketchlink.configuration.be.the.user"),
								MessageType.INFO, null)
									  .setFadeoutTime(3500)
									  .createBalloon().show(RelativePoint.getCenterOf(statusBar.getComponent()),
								Balloon.Position.atRight);
					}
				});
			} else {
				DumbService.getInstance(project).smartInvokeLater(new Runnable() {
					@Override
					public void run() {
						// The single ID is wrapped in a one-element array for the search.
						new slSearch(project).runSearchForIDs(new String[]{params.getArtifactID()}, true, true);
					}
				});
			}
		} else {
			// Every anchor type other than Code_Anchor ends here, including a null type, because
			// the comparison above is by reference.
			PreviewManager.openAnchorInLocalTab(params.getArtifactID(), project);
		}
	}

	@NotNull
	@Override
	public String getCommandIdentifier() {
		return COMMAND;
	}


	private static class requestWrap implements PayloadWithData<ShowRequestParameter> {
		public ShowRequestParameter getData() {
			return data;
		}

		public ShowRequestParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}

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

/*
 * Handles the server's answer to a getSketches command by showing the returned sketches in the
 * preview tool window. The work is split across two threads. On a pooled thread, each returned ID
 * with an "s-" prefix is resolved to a remote anchor, and its preview is prepared there. The
 * collected list is then handed to showSketchesInPreview, which updates the preview UI on the
 * event dispatch thread. The preview title depends on the filter the server echoes back.
 */
package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;

import io.netty.channel.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.RemoteLinkAnchorS;
import plg.sketchlinks.SketchlinkManager;
import plg.tools.slGuiTools;
import plg.ui.preview.PreviewHandler;
import plg.ui.preview.PreviewManager;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.parameter.GetSketchesRequestParameter;
import plg.websocket.commands.parameter.GetSketchesResponseParameter;

public class GetSketchesCMD extends RunCmdStub<GetSketchesRequestParameter, GetSketchesResponseParameter> {
	public static final String COMMAND = "getSketches";

	@Override
	public void response(@NotNull final GetSketchesResponseParameter params, @NotNull UUID receivedUUID, @NotNull Channel inboundChannel) {
		final Project project = CommandsManager.getProjectForCommand(this);
		if (project == null) {
			// Unlike the sibling commands, a missing project is reported on standard output before
			// the response is dropped.
			System.out.println("Command not registered");
			return;
		}
		// A new list for each response, filled only by the pooled task below and then passed on to
		// the UI step, so separate responses never share sketches.
		final List<LinkAnchor> sketches = new ArrayList<>();
		final SketchlinkManager manager = SketchlinkManager.getInstance(project);
		//Loading is in background
		ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
			@Override
			public void run() {
				for (final String id : params.sketches) {
					// The prefix check is case-insensitive: "S-7" and "s-7" both pass, while an ID
					// such as "c-7" is skipped without ever reaching addRemote.
					if (id.toLowerCase().startsWith("s-")) {
						LinkAnchor candidate = manager.addRemote(id, null, project);
						// addRemote returns a general LinkAnchor, so only results that are
						// RemoteLinkAnchorS are kept; their previews are prepared here, off the UI
						// thread, before the window shows them.
						if (candidate instanceof RemoteLinkAnchorS) {
							sketches.add(candidate);
							((RemoteLinkAnchorS) candidate).preparePreview();
						}
					}
				}
				// When nothing qualifies, a notification appears and no preview opens; its text
				// mentions unlinked sketches whatever filter was sent.
				if (sketches.isEmpty()) {
					slGuiTools.ShowNotificationAtBottom("No currently unlinked sketches found.", project);
					return;
				}
				// Example titles: filter "all" gives "Existing sketches on the server", "unlinked"
				// gives "Currently unlinked sketches", and "recent" falls through to "Filter:
				// recent"; a null filter yields "Filter: null".
				String title = "Filter: " + params.filter;
				if ("all".equals(params.filter)) {
					title = "Existing sketches on the server";
				} else if ("unlinked".equals(params.filter)) {
					title = "Currently unlinked sketches";
				}
				//Preview can be shown in eventDispatcherThread
				showSketchesInPreview(sketches, title, project);
			}
		});
	}

	/**
	 * invokeLaterIfNeeded runs the block at once if already on the event dispatch thread, and
	 * otherwise queues it there, since the preview is Swing UI.
	 */
	private void showSketchesInPreview(@NotNull final List<LinkAnchor> sketches, @NotNull final String title, @NotNull final Project project) {
		UIUtil.invokeLaterIfNeeded(new Runnable() {
			@Override
			public void run() {
				PreviewManager.getInstance(project).setToolwindowMode();
				PreviewHandler previewHandler = PreviewManager.getInstance(project).getPreviewHandler();

				// Highlighting and pinned content are reset before the new title and content are
				// set, so nothing from an earlier preview carries over; visibility is switched on
				// last.
				previewHandler.setHighlighting(new HashSet<>());
				previewHandler.setPinnedContent(null);
				previewHandler.setTitle(title);
				previewHandler.setContent(sketches);
				previewHandler.setVisible(true);
			}
		});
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

	private static class requestWrap implements PayloadWithData<GetSketchesRequestParameter> {
		@Override
		public GetSketchesRequestParameter getData() {
			return data;
		}

		public GetSketchesRequestParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}

	private static class responseWrap implements PayloadWithData<GetSketchesResponseParameter> {
		@Override
		public GetSketchesResponseParameter getData() {
			return data;
		}

		public GetSketchesResponseParameter data;
		@Nullable
		public UUID id = null;
		@Nullable
		public String message = null;
		@Nullable
		public String type = null;
	}
}

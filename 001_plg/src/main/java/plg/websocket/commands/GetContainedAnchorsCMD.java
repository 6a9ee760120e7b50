/*
 * Answers getContainedAnchors requests for a Java source path. The path is turned into a fully
 * qualified class name, and the class is looked up in the project. The sketchlink doc tags of its
 * file are collected, and their anchor IDs are sent back on the inbound channel under the received
 * UUID. Lookup and scanning run inside a read action because they read PSI. A blank path, a
 * non-Java path or an unregistered command gets no reply. A class that cannot be found produces an
 * IDE notification but still no reply.
 */
package plg.websocket.commands;

import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.search.GlobalSearchScope;

import io.netty.channel.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.actions.quicktesting.LinkedArtifactsInFileAction;
import plg.sketchlinks.SketchlinkManager;
import plg.tools.slGuiTools;
import plg.websocket.CommandsManager;
import plg.websocket.PayloadWithData;
import plg.websocket.RunCmdStub;
import plg.websocket.commands.builder.GetContainedAnchorsResponseBuilder;
import plg.websocket.commands.parameter.ContainedAnchorsRequestParameter;
import plg.websocket.commands.parameter.ContainedAnchorsResponseParameter;

/**
 * [slws-fn] getContainedAnchors
 * public service accessible function
 * ask for all code anchors in a specific file
 */
public class GetContainedAnchorsCMD extends RunCmdStub<ContainedAnchorsRequestParameter, ContainedAnchorsResponseParameter> {
    /**
     * The full identifier of this command used for communication with the sketchlink server (other connected clients if any)
     */
    @NonNls
    public static final String COMMAND = "getContainedAnchors";

    @Override
    public void request(@NotNull final ContainedAnchorsRequestParameter params, @NotNull final UUID receivedUUID, @NotNull final Channel inboundChannel) {
        // A null or whitespace-only path is ignored, and the requester gets no answer.
        if (null == params.path || params.path.trim().isEmpty())
            return;

        // The extension check ignores case, and other file types are silently skipped.
        if (params.path.toLowerCase().endsWith(".java")) {
            // Strips the last five characters and turns slashes into dots:
            // "plg/websocket/Foo.java" becomes "plg/websocket/Foo" and then "plg.websocket.Foo".
            // This yields a findable class name only when the path is relative to a source root.
            String location = params.path.substring(0, params.path.length() - 5).replaceAll("/", ".");

            final Project project = CommandsManager.getProjectForCommand(this);
            if (null == project)
                return;

            // runReadAction runs the Runnable synchronously on this thread while holding the read
            // lock that PSI access requires.
            ApplicationManager.getApplication().runReadAction(new Runnable() {
                @Override
                public void run() {
                    // allScope also covers libraries, so a library class with the same qualified
                    // name can match.
                    PsiClass psiClass = JavaPsiFacade.getInstance(project)
                            .findClass(location, GlobalSearchScope.allScope(project));
                    if (null == psiClass) {
                        // The user is told via the IDE, but nothing is sent back to the server.
                        slGuiTools.ShowNotificationAtBottom("getContainedAnchors error: File not found <br> " + params.path, project);
                        return;
                    }
                    // Tags come from the whole containing file, so other classes declared in that
                    // file count as well.
                    Collection<PsiDocTag> docTags = LinkedArtifactsInFileAction.getSketchlinkTagsInFile(psiClass.getContainingFile());

                    // build List of all ArtifactIDs and send result to server
                    GetContainedAnchorsResponseBuilder builder = new GetContainedAnchorsResponseBuilder(params.path);
                    Collection<String> result = new ArrayList<>();

                    for (PsiDocTag docTag : docTags) {
                        String anchorID = SketchlinkManager.TOOLS.getSketchlinkTagID(docTag);
                        // Tags without a readable ID are skipped, so the list can be shorter than
                        // docTags; duplicate IDs are kept.
                        if (null != anchorID)
                            result.add(anchorID);
                    }
                    builder.addAll(result);
                    // Inside the anonymous Runnable, plain "this" would be the Runnable, so the
                    // outer command is named explicitly. The reply carries receivedUUID and goes
                    // out on the channel the request came from.
                    builder.send(GetContainedAnchorsCMD.this, inboundChannel, receivedUUID);
                }
            });

        }
    }

    @Override
    @NotNull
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

    /**
     * The incoming envelope holds the requested path in data.
     */
    private static class requestWrap implements PayloadWithData<ContainedAnchorsRequestParameter> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        public ContainedAnchorsRequestParameter data;

        @Override
        public ContainedAnchorsRequestParameter getData() {
            return data;
        }
    }

    /**
     * The reply envelope holds the collected anchor IDs.
     */
    private static class responseWrap implements PayloadWithData<ContainedAnchorsResponseParameter> {
        @Nullable
        public UUID id = null;
        @Nullable
        public String message = null;
        @Nullable
        public String type = null;
        public ContainedAnchorsResponseParameter data;

        @Override
        public ContainedAnchorsResponseParameter getData() {
            return data;
        }
    }

}

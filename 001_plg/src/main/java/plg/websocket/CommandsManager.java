/*
 * Abstract base for a per-project command registry that keeps the websocket manager it was built
 * with and exposes its project. Subclasses supply lookup, listing, removal and dispatch of
 * commands. The static lookup walks every open project's manager to find which one holds a given
 * command.
 */
package plg.websocket;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import io.netty.channel.Channel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommandsManager {

    @NotNull
    private final slWebsocketManager myManager;

    public CommandsManager(@NotNull slWebsocketManager websocketManager) {
        myManager = websocketManager;
    }

    /**
     * Returns the {@link Project} or null which owns the supplied {@link RunCmd}.
     */
    @Nullable
    public static Project getProjectForCommand(@NotNull RunCmd runCmd) {
        // Each open project's manager is asked for the identifier the command reports. The first
        // project whose stored command equals the supplied one wins, and null means no open
        // project matches.
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            CommandsManager mgr = slWebsocketManager.getInstance(project).getCommandsManager();
            RunCmd compare = mgr.getCommand(runCmd.getCommandIdentifier());
            if (runCmd.equals(compare)) {
                return project;
            }
        }
        return null;
    }

    @NotNull
    public Project getProject() {
        return myManager.getProject();
    }

    @NotNull
    public slWebsocketManager getWebsocketManager() {
        return myManager;
    }

    @Nullable
    public abstract RunCmd getCommand(@NotNull String cmdIdentifier);

    @NotNull
    public abstract List<String> getAllKnownCommandNames();

    @NotNull
    public abstract List<RunCmd> getAllKnownCommands();

    /**
     * Receives both the parsed top-level parameters and the raw JSON text of the same message.
     */
    public abstract void executeCommand(@NotNull CommandTopParameterReceive unmarshalled, @NotNull Channel received, @NotNull String JsonData);

    public abstract void executeCommand(@NotNull String JsonData, @NotNull Channel received);

    @Nullable
    public abstract RunCmd unregisterCmd(@NotNull String commandIdentifier);

    @NotNull
    public abstract RunCmd getCommandOrInstantiate(@NotNull Class<? extends RunCmd> cmd2search) throws IllegalAccessException, InstantiationException;

}

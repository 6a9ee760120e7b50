package plg.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.websocket.extensionPoints.WebsocketCommandBean;

/**
 * Registry keyed by command identifier. It is a plain HashMap with no locking in this class, and
 * the first command registered under a key wins.
 */
public class CommandsManagerImpl extends CommandsManager {

    private final Logger LOG = Logger.getInstance(CommandsManagerImpl.class);

    private final Map<String, RunCmd> myCommands = new HashMap<>();

    public CommandsManagerImpl(@NotNull final slWebsocketManagerImpl websocketManager) {
        super(websocketManager);
        // Commands from the extension point are registered at construction. A bean is skipped
        // without notice when both its name and its handler identifier are blank, or when its key
        // is already taken.
        WebsocketCommandBean[] beans = Extensions.getExtensions(WebsocketCommandBean.EP_NAME);
        for (WebsocketCommandBean extensionBean : beans) {
            RunCmd cmd = extensionBean.getCommandHandler();
            registerCmd(cmd, extensionBean.getCommand());
        }
    }

    /**
     * @param runCmd            The RunCmd to register.
     * @param commandIdentifier The identifier of the command. If empty {@link plg.websocket.RunCmd#getCommandIdentifier()} is called.
     * @return true if the command was successfully registered.
     */
    private boolean registerCmd(@NotNull RunCmd runCmd, @NotNull String commandIdentifier) {
        String key = commandIdentifier;
        // Blankness is checked after trim(), so "  " falls back to the handler identifier, but a
        // non-blank key is stored untrimmed.
        if (key.trim().isEmpty()) {
            key = runCmd.getCommandIdentifier();
            if (key.trim().isEmpty()) {
                return false;
            }
        }

        // Duplicates are rejected before init(), so a losing instance never gets a manager.
        if (myCommands.containsKey(key)) {
            return false;
        }
        runCmd.init(this);
        myCommands.put(key, runCmd);
        return true;
    }

    @Nullable
    @Override
    public RunCmd getCommand(@NotNull String cmdIdentifier) {
        return myCommands.get(cmdIdentifier);
    }

    @Override
    public @NotNull
    List<String> getAllKnownCommandNames() {
        // Returns a copy in HashMap order, not registration order.
        return new ArrayList<>(myCommands.keySet());
    }

    @NotNull
    @Override
    public List<RunCmd> getAllKnownCommands() {
        List<RunCmd> result = new ArrayList<>(myCommands.size());
        result.addAll(myCommands.values());
        return result;
    }


    @Override
    public void executeCommand(@NotNull CommandTopParameterReceive unmarshalled, @NotNull Channel received, @NotNull String JsonData) {
        // Exact match on the message field; unknown commands are only logged and no reply is sent.
        RunCmd cmd = myCommands.get(unmarshalled.message);
        if (cmd == null) {
            LOG.info("Received unknown command: " + unmarshalled.message + " and payload ");
        } else {
            cmd.executeCmd(unmarshalled, received, JsonData);
        }
    }

    @Override
    public void executeCommand(@NotNull String JsonData, @NotNull Channel received) {
        CommandTopParameterReceive unmarshalled = null;
        Gson json = new GsonBuilder().serializeNulls().create();
        try {
            unmarshalled = json.fromJson(JsonData, CommandTopParameterReceive.class);
            // Gson returns null for empty input. That case is also rethrown by the catch below, so
            // every failure reaches the caller as IllegalArgumentException carrying the raw frame.
            if (unmarshalled == null) {
                throw new IllegalArgumentException("The Textframe could be parsed, but no interpretable data was found inside.");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("execute Command received an invalid Textframe (Sketchlink API error),\nSource error: " + e.getMessage() + "\nReceived Data: " + JsonData);
        }
        executeCommand(unmarshalled, received, JsonData);
    }

    /**
     * @param commandIdentifier The identifier of the command.
     * @return The instance of the RunCmd if found or null.
     */
    @Override
    @Nullable
    public RunCmd unregisterCmd(@NotNull String commandIdentifier) {
        return myCommands.remove(commandIdentifier);
    }

    /**
     * Tries to fetch a command from the command manager or instantiates a new instance and registers it.
     *
     * @param cmd2search The Class of the Command to search for/instantiate.
     * @return Returns the instance of cmd2search in any case. It is not guaranteed that the returned command is known to the manager!
     * @throws IllegalAccessException if the class is not public
     * @throws InstantiationException if the class is abstract
     */
    @Override
    @NotNull
    public RunCmd getCommandOrInstantiate(@NotNull Class<? extends RunCmd> cmd2search) throws IllegalAccessException, InstantiationException {
        // Compares exact classes, so a registered subclass instance does not match cmd2search.
        for (RunCmd runCmd : getAllKnownCommands()) {
            if (runCmd.getClass() == cmd2search) {
                return runCmd;
            }
        }

        // Needs an accessible no-arg constructor.
        RunCmd stub = cmd2search.newInstance();
        // If another class already owns this identifier, that instance is returned, even though it
        // is not a cmd2search.
        if (myCommands.containsKey(stub.getCommandIdentifier())) {
            return myCommands.get(stub.getCommandIdentifier());
        }
        // Registration fails for a blank identifier; the unregistered stub is returned anyway.
        registerCmd(stub, stub.getCommandIdentifier());
        return stub;
    }
}

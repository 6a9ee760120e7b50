/*
 * Opens a fresh copy of the demo project before each test and closes it after, then checks what
 * the plugin registers in the host. The test checks the settings page, the application and project
 * services and the Javadoc tag info for "sketchlink". It also checks the websocket command table
 * and where the connect action sits in the toolbar and the menus.
 */
package plg;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.javadoc.JavadocManager;
import com.intellij.standin.CoreHost;

import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.overlay.SketchlinkOverlayManager;
import plg.sketchlinks.SketchlinkManager;
import plg.sketchlinks.SketchlinkTagInfoForIntelliJ;
import plg.websocket.CommandsManager;
import plg.websocket.WebSocketConnectAction;
import plg.websocket.slWebsocketManager;
import plg.websocket.slWebsocketManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The host started on a copy of example/demo has loaded the plugin from its plugin.xml.
 */
public class StandinHostTest {
    private Project project;

    @Before
    public void openDemo() throws Exception {
        project = TestHost.openDemoProject();
    }

    @After
    public void close() throws Exception {
        TestHost.closeProject(project);
    }

    /**
     * Looks the group up by id and asks for its children with a null event; membership is tested
     * with equals on the action instances the ActionManager returns.
     */
    private static boolean contains(@NotNull String groupId, @NotNull AnAction action) {
        return Arrays.asList(((ActionGroup) ActionManager.getInstance().getAction(groupId)).getChildren(null)).contains(action);
    }

    @Test
    public void thePluginsComponentServicesCommandsAndActionsAreRegistered() {
        // The project component is the settings page and the service of its class.
        assertEquals(Collections.singletonList(slProjectComp.getInstance(project)), CoreHost.getInstance().getConfigurables(project));
        assertNotNull(slApplicationState.getInstance());
        assertNotNull(slCurrentProjectSettings.getInstance(project));
        assertNotNull(SketchlinkManager.getInstance(project));
        assertNotNull(SketchlinkOverlayManager.getInstance(project));
        // The manager is looked up by its interface, and the instance must be the implementation
        // class.
        assertTrue(slWebsocketManager.getInstance(project) instanceof slWebsocketManagerImpl);
        // The Javadoc manager must return the plugin's tag info for the "sketchlink" tag name.
        assertTrue(JavadocManager.SERVICE.getInstance(project).getTagInfo("sketchlink") instanceof SketchlinkTagInfoForIntelliJ);

        // Each of the 12 commands is registered under its own identifier.
        CommandsManager commands = slWebsocketManager.getInstance(project).getCommandsManager();
        assertEquals(12, commands.getAllKnownCommandNames().size());
        for (String name : commands.getAllKnownCommandNames()) {
            // Each command's identifier must equal the name it is listed under, so a lookup by
            // name finds the command with that identifier.
            assertEquals(name, commands.getCommand(name).getCommandIdentifier());
        }

        AnAction connect = ActionManager.getInstance().getAction("Sketchlink.ConnectToWebSocket");
        assertTrue(connect instanceof WebSocketConnectAction);
        // The connect action sits in the main toolbar and in the plugin's own menu, and that menu
        // is itself a child of MainMenu.
        assertTrue(contains("MainToolBar", connect));
        assertTrue(contains("MainMenu", ActionManager.getInstance().getAction("Sketchlink.MainMenu")));
        assertTrue(contains("Sketchlink.MainMenu", connect));
    }
}

package plg;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.standin.CoreHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.overlay.SketchlinkOverlayManager;
import plg.sketchlinks.SketchlinkManager;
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
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(root, "example/demo").isDirectory()) {
            root = root.getParentFile();
        }
        Path demo = new File(root, "example/demo").toPath();
        Path copy = Files.createTempDirectory("sketchlink-demo").resolve("demo");
        try (Stream<Path> paths = Files.walk(demo)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, copy.resolve(demo.relativize(path).toString()));
            }
        }
        project = CoreHost.start(Files.createTempDirectory("sketchlink-config").toFile()).openProject(copy.toFile());
    }

    @After
    public void close() {
        CoreHost.getInstance().closeProject(project);
    }

    private static boolean contains(@NotNull String groupId, @NotNull AnAction action) {
        return Arrays.asList(((ActionGroup) ActionManager.getInstance().getAction(groupId)).getChildren(null)).contains(action);
    }

    @Test
    public void thePluginsComponentServicesCommandsAndActionsAreRegistered() {
        assertEquals(Arrays.asList("Customer.java", "Item.java", "Shop.java"),
                CoreHost.getInstance().getJavaFiles(project).stream().map(VirtualFile::getName).collect(Collectors.toList()));
        // The project component is the settings page and the service of its class.
        assertEquals(Collections.singletonList(slProjectComp.getInstance(project)), CoreHost.getInstance().getConfigurables(project));
        assertNotNull(slApplicationState.getInstance());
        assertNotNull(slCurrentProjectSettings.getInstance(project));
        assertNotNull(SketchlinkManager.getInstance(project));
        assertNotNull(SketchlinkOverlayManager.getInstance(project));
        assertTrue(slWebsocketManager.getInstance(project) instanceof slWebsocketManagerImpl);

        // Each of the 12 commands is registered under its own identifier.
        CommandsManager commands = slWebsocketManager.getInstance(project).getCommandsManager();
        assertEquals(12, commands.getAllKnownCommandNames().size());
        for (String name : commands.getAllKnownCommandNames()) {
            assertEquals(name, commands.getCommand(name).getCommandIdentifier());
        }

        AnAction connect = ActionManager.getInstance().getAction("Sketchlink.ConnectToWebSocket");
        assertTrue(connect instanceof WebSocketConnectAction);
        assertTrue(contains("MainToolBar", connect));
        assertTrue(contains("MainMenu", ActionManager.getInstance().getAction("Sketchlink.MainMenu")));
        assertTrue(contains("Sketchlink.MainMenu", connect));
    }
}

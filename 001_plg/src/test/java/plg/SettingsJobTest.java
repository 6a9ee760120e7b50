/*
 * Tests the plugin's settings page through the host's settings dialog and the settings stores
 * behind it. One test applies page edits and checks them where the code reads them: the folding
 * placeholder, the colour lookup and the connect toggle. The others save application defaults in
 * one project and load them in another, refill the browser list on repeated resets, and write
 * settings on shutdown to read them back after a restart. Projects come from openProject so that
 * close() can close them and then stop any sketch server a test started. Any step that opens a
 * modal window is posted with invokeLater, and the test thread polls for that window with waitFor.
 */
package plg;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.standin.CoreHost;
import com.intellij.standin.ui.HostEditor;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Test;

import plg.tools.SVGTools;
import plg.ui.SketchlinkColors;
import plg.websocket.slWebsocketManager;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static plg.TestHost.button;
import static plg.TestHost.find;
import static plg.TestHost.mouse;
import static plg.TestHost.onEdt;
import static plg.TestHost.showing;
import static plg.TestHost.showingDialog;
import static plg.TestHost.waitFor;

/**
 * The settings page in the host's settings dialog, the application defaults, and the settings
 * kept across a restart.
 */
public class SettingsJobTest {
    private static final String JAVA_TEXT = "package p;\n\npublic class A {\n    /**\n     * @sketchlink c-0f8fad5b-d9cb-469f-a165-70867728950e\n"
            + "     */\n    void code() {\n    }\n}\n";

    /**
     * Every project a test opened, closed by close(); the restart test clears it before shutting
     * the host down, so only the reopened project is closed afterwards.
     */
    private final List<Project> projects = new ArrayList<>();
    /**
     * Set only by tests that start a sketch server; it stays null otherwise, which close() checks.
     */
    private SketchServer server;

    /**
     * Projects are closed before the server stops, so each project disconnects while its server is
     * still running.
     */
    @After
    public void close() throws Exception {
        for (Project project : projects) {
            TestHost.closeProject(project);
        }
        if (server != null) {
            server.stop();
        }
    }

    @NotNull
    private Project openProject() throws Exception {
        Project project = TestHost.openProject(JAVA_TEXT);
        projects.add(project);
        return project;
    }

    /**
     * Opens the settings dialog as the File menu does; returns it once it shows.
     */
    @NotNull
    private static JDialog openSettings(@NotNull Project project) throws Exception {
        // Posted rather than run through onEdt, because the settings dialog is modal and would
        // block the event-thread task until onEdt's 10 s limit ran out; the dialog is then found
        // by its title.
        SwingUtilities.invokeLater(() -> ShowSettingsUtil.getInstance().showSettingsDialog(project, slProjectComp.getInstance(project)));
        return waitFor("the settings dialog", () -> showingDialog("Sketchlink"));
    }

    /**
     * Clicks the colour preview and picks the colour in the colour chooser.
     */
    private static void chooseColor(@NotNull JLabel preview, @NotNull Color color) throws Exception {
        // The click is posted for the same reason: it opens a modal colour chooser that would hold
        // the event dispatch thread.
        SwingUtilities.invokeLater(() -> mouse(preview, MouseEvent.MOUSE_CLICKED, 1, 1, MouseEvent.NOBUTTON));
        // The always-true test takes the first JColorChooser in any showing window, the chooser
        // just opened.
        JColorChooser chooser = waitFor("the colour chooser", () -> showing(JColorChooser.class, any -> true));
        onEdt(() -> {
            chooser.setColor(color);
            // The chooser's OK button lives in the chooser's window, not in the settings dialog,
            // hence the window ancestor lookup.
            button(SwingUtilities.getWindowAncestor(chooser), "OK").doClick();
        });
    }

    @NotNull
    private static String placeholderOfTheTag(@NotNull Editor editor) throws Exception {
        // Commits the documents and runs the pass first, so the regions reflect the current
        // settings; exactly one region is expected, the tag of JAVA_TEXT.
        TestHost.foldingPass(editor);
        FoldRegion[] regions = ((HostEditor) editor).getFoldingModel().getAllFoldRegions();
        assertEquals(1, regions.length);
        return regions[0].getPlaceholderText();
    }

    /**
     * One dialog session: a failed connect with an empty URL, edits to a colour, the URL and the
     * folding style, Apply, then a connect and a disconnect with the applied URL.
     */
    @Test
    public void theDialogAppliesThePageToTheSettingsWhereTheCodeReadsThem() throws Exception {
        Project project = openProject();
        Editor editor = TestHost.createEditor(project);
        slCurrentProjectSettings settings = slCurrentProjectSettings.getInstance(project);
        // startServer stores "localhost:" plus the server's port as the URL; it is kept in url and
        // then cleared, so the page shows an empty URL field and Connect has no URL.
        server = TestHost.startServer(project);
        String url = settings.getServerURL();
        settings.setServerURL("");
        // The placeholder under the initial settings, to compare with the hidden style applied
        // below.
        assertEquals("@sketchlink ", placeholderOfTheTag(editor));

        JDialog dialog = openSettings(project);
        // Connecting without a URL asks to change it; "Yes" brings back the open page.
        AbstractButton toggle = button(dialog, "Connect / Disconnect");
        // Posted because the toggle opens a modal question dialog.
        SwingUtilities.invokeLater(toggle::doClick);
        String invalid = slApplicationState.RESOURCE_BUNDLE.getString("invalid.server.url");
        JDialog invalidDialog = waitFor("the invalid-server dialog", () -> showingDialog(invalid));
        onEdt(() -> button(invalidDialog, "Yes").doClick());
        waitFor("the invalid-server dialog to close", () -> showingDialog(invalid) == null);
        // The dialog must still hold the component the page hands out, the same page shown before
        // the question.
        onEdt(() -> assertTrue(SwingUtilities.isDescendingFrom(slProjectComp.getInstance(project).createComponent(), dialog)));

        AbstractButton apply = button(dialog, "Apply");
        // An unchanged page leaves Apply disabled; waitFor retries for up to 10 s before failing.
        waitFor("Apply disabled on an unchanged page", () -> !apply.isEnabled());
        // The preview label is the first one found, depth first, whose background equals the
        // stored highlighted-fill colour.
        JLabel highlightedFill = find(dialog, JLabel.class,
                label -> label.getBackground().equals(settings.getColor(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL)));
        // Red at alpha 128, which comes back below as "#FF000080" and as the opacity 128 / 255.
        chooseColor(highlightedFill, new Color(255, 0, 0, 128));
        onEdt(() -> {
            // The only empty text field is the server URL cleared above; it is typed with a scheme
            // and a trailing slash.
            find(dialog, JTextField.class, field -> field.getText().isEmpty()).setText("http://" + url + "/");
            // The combo with exactly three items holds the folding styles; the hidden style gives
            // the "  " placeholder checked below.
            find(dialog, JComboBox.class, combo -> combo.getItemCount() == 3).setSelectedIndex(slApplicationState.FOLDINGSTYLE_HIDDEN);
        });
        waitFor("Apply enabled on a changed page", apply::isEnabled);
        onEdt(() -> apply.doClick());
        // A URL typed with its scheme is stored without it, and the page is no longer modified.
        waitFor("Apply disabled after applying", () -> !apply.isEnabled());
        assertEquals(url + "/", settings.getServerURL());
        assertEquals("#FF000080", settings.getColorHTMLRGBA(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL));
        // The second value is the opacity as text: 128 / 255 as a float prints as 0.5019608.
        assertEquals("0.5019608", SVGTools.getColorCodeAsHTML(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL, project).second);
        assertEquals("  ", placeholderOfTheTag(editor));

        // "Connect / Disconnect" runs the connect action with the applied URL.
        AbstractButton currentlyConnected = button(dialog, "Currently connected");
        SwingUtilities.invokeLater(toggle::doClick);
        waitFor("the connection", () -> slWebsocketManager.getInstance(project).isConnected());
        assertTrue(currentlyConnected.isSelected());
        // While connected, the URL field, the one containing "localhost", is disabled.
        assertFalse(find(dialog, JTextField.class, field -> field.getText().contains("localhost")).isEnabled());
        SwingUtilities.invokeLater(toggle::doClick);
        waitFor("the disconnection", () -> !slWebsocketManager.getInstance(project).isConnected());

        // OK closes the dialog; waitFor then checks that it no longer shows.
        onEdt(() -> button(dialog, "OK").doClick());
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    /**
     * "Save as default" takes the page as shown, unapplied edits included; "Load default" in
     * another project puts it into that project and its page, which then shows no change.
     */
    @Test
    public void theDefaultSavedInOneProjectIsLoadedInAnother() throws Exception {
        Project first = openProject();
        Project second = openProject();
        JDialog firstDialog = openSettings(first);
        onEdt(() -> {
            // A new project shows an empty URL field, the first empty text field found.
            find(firstDialog, JTextField.class, field -> field.getText().isEmpty()).setText("default-host:1/");
            // Selects the always-folded option, checked in the second project below.
            button(firstDialog, "Keep sketchlinks always folded").doClick();
            button(firstDialog, "Save as default").doClick();
            button(firstDialog, "Cancel").doClick();
        });
        assertEquals("default-host:1/", slApplicationState.getInstance().getState().getServerURL());

        slCurrentProjectSettings secondSettings = slCurrentProjectSettings.getInstance(second);
        JDialog secondDialog = openSettings(second);
        onEdt(() -> button(secondDialog, "Load default").doClick());
        assertEquals("default-host:1/", secondSettings.getServerURL());
        assertTrue(secondSettings.isSketchAnchorAlwaysFolded());
        // The URL field is taken as the text field whose text does not start with "IntelliJ".
        assertEquals("default-host:1/", find(secondDialog, JTextField.class, field -> !field.getText().startsWith("IntelliJ")).getText());
        assertTrue(button(secondDialog, "Keep sketchlinks always folded").isSelected());
        // The page matches the loaded settings, so it reports no modification.
        assertFalse(slProjectComp.getInstance(second).isModified());
        onEdt(() -> button(secondDialog, "Cancel").doClick());
    }

    /**
     * Every reset fills the browser list anew; a stored browser that no longer exists leaves no
     * empty entry, and applying then stores a browser that does.
     */
    @Test
    public void theBrowserListHoldsEachBrowserOnce() throws Exception {
        Project project = openProject();
        slCurrentProjectSettings settings = slCurrentProjectSettings.getInstance(project);
        // An id that matches no browser, stored before each reset.
        settings.setBrowserID("no-such-browser");
        slProjectComp page = slProjectComp.getInstance(project);
        JComponent root = page.createComponent();
        page.reset();
        // Loading defaults between the two resets checks that a later reset does not add to the
        // earlier entries.
        page.loadDefaultSettings();
        settings.setBrowserID("no-such-browser");
        page.reset();
        // The combo whose item count is not 3 is the browser list; the folding style combo has
        // three.
        JComboBox<?> browsers = find(root, JComboBox.class, combo -> combo.getItemCount() != 3);
        // After two resets the list holds one entry, and it is not null, so the unknown id added
        // no blank row.
        assertEquals(1, browsers.getItemCount());
        assertNotNull(browsers.getItemAt(0));
        page.apply();
        // Applying replaces the unknown id with the browser the list shows.
        assertEquals(browsers.getItemAt(0), settings.getBrowser());
        // Releases the page component created here outside any dialog.
        page.disposeUIResources();
    }

    /**
     * The project's settings and the application defaults, colours included, are written on exit
     * and read at the next start, where "connect on startup" connects and the page shows it.
     */
    @Test
    public void settingsWrittenOnExitAreReadAtTheNextStart() throws Exception {
        Project project = openProject();
        File folder = new File(project.getBasePath());
        slCurrentProjectSettings settings = slCurrentProjectSettings.getInstance(project);
        server = TestHost.startServer(project);
        String url = settings.getServerURL();
        settings.setConnectOnStartup(true);
        settings.setColor(SketchlinkColors.OVERLAY_TARGET, new Color(1, 2, 3, 4));
        // Copies the project's settings into the application defaults, so both stores hold the
        // URL, the startup flag and the colour.
        slProjectComp.getInstance(project).saveAsDefaultSettings();

        // Kept so the restarted host reads what the shutdown wrote.
        File configDir = CoreHost.getInstance().getConfigDir();
        // Cleared before shutdown, so close() only closes the project opened on the new host.
        projects.clear();
        CoreHost.getInstance().shutdown();
        Project again = CoreHost.start(configDir).openProject(folder);
        projects.add(again);

        for (SketchlinkState state : new SketchlinkState[]{slCurrentProjectSettings.getInstance(again), slApplicationState.getInstance().getState()}) {
            assertEquals(url, state.getServerURL());
            assertTrue(state.isConnectOnStartup());
            // Colour (1, 2, 3, 4) as RGBA hex is "#01020304".
            assertEquals("#01020304", state.getColorHTMLRGBA(SketchlinkColors.OVERLAY_TARGET));
        }
        // The server started above is still running at the same URL, so the startup connection can
        // succeed.
        waitFor("the connection on startup", () -> slWebsocketManager.getInstance(again).isConnected());
        assertTrue(slCurrentProjectSettings.getInstance(again).isConnected());
    }
}
